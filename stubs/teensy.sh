#!/bin/bash
# Stand-in for the Teensy display: a virtual serial port /dev/ttyACM0 that prints each write it receives in hex (needs socat, run as root).
exec socat -x -u pty,raw,echo=0,link=/dev/ttyACM0 /dev/null
