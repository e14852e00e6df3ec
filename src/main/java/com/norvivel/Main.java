/*
 * Finds a serial port named COM9 or ttyACM0 and then, once a second, reads three INI files
 * describing the network address, the array state and each disk. It packs these into small byte
 * records and sends them over the port as framed packets. Each reader compares a record's new
 * contents with a string snapshot taken before parsing and raises that record's update flag on any
 * change. send_data writes only flagged records, or every record on the first cycle after a
 * connect, and clears the flags. get_array_setup must run before get_disk_setup, because it sets
 * the counts that size and fill the disk rows.
 */
package com.norvivel;

import com.fazecast.jSerialComm.SerialPort;

import java.io.FileReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class Main {

    /**
     * The open port, assigned by get_teensy and replaced with a fresh lookup after each reconnect.
     */
    private SerialPort teensy;
    public static void main(String[] args) {
        Main obj = new Main();
        obj.initialize();

    }

    /**
     * One byte written every cycle ahead of any data, so the port is exercised even when nothing
     * has changed.
     */
    private byte [] keep_alive = {1};
    /**
     * Frame markers; encode_bytes escapes every payload byte of 0xFD or above, so these two values
     * only ever appear at the ends of a frame.
     */
    private byte start_bit = (byte)0xFE;
    private byte stop_bit = (byte)0xFF;

    /**
     * Counts set by get_array_setup and read by get_disk_setup to size the disk rows and choose
     * each row's section.
     */
    private int array_disks;
    private int parity_disks;
    private int cache_disks;

    /**
     * update_all forces every record out on the first cycle after a connect; the other flags are
     * only set by the readers and only cleared by send_data.
     */
    private boolean update_all = false;
    private boolean update_ip = false;
    private boolean update_setup = false;
    private boolean update_disks = false;

    /**
     * Byte 0 of each record is its type tag: 0 for the address, 1 for the array setup and 2 for
     * disk rows; ip_address holds the four octets in bytes 1 to 4.
     */
    private byte[] ip_address = {0,0,0,0,0};
    /**
     * Bytes 1 to 4 hold the displayed row count, array status, mover flag and resync flag.
     */
    private byte[] array_setup = {1,0,0,0,0};
    /**
     * Each row is {2, row index, role (1 parity, 2 cache, 3 data), colour code, percent used}; it
     * starts empty and is resized by get_disk_setup.
     */
    private byte[][] disk_setup = new byte[0][];



    private void initialize() {
        while(true) {
            System.out.print("Searching");
            update_all = true;
            while(!get_teensy()) {			// Run until "teensy" is found, sleep 2 seconds between each attempt
                try{TimeUnit.SECONDS.sleep(2);  }catch(Exception e){System.out.println(e);};
            }
            System.out.println("!");

            while(true) {						// After "teensy" is found ......
                get_ip_address("/var/local/emhttp/network.ini");
                // Must precede get_disk_setup, which takes its row count from array_setup[1] and
                // its loop bounds from the counts set here.
                get_array_setup("/var/local/emhttp/var.ini");
                get_disk_setup("/var/local/emhttp/disks.ini");
                if (teensy.isOpen()) {
                    teensy.writeBytes(keep_alive, 1);
                }

                // A closed port leaves this loop, and the outer loop sets update_all and searches
                // again.
                if (!teensy.isOpen()) {
                    System.out.println("Lost.");
                    break;
                }

                send_data();					// Send update data to "teensy"

                try{TimeUnit.SECONDS.sleep(1);  }catch(Exception e){System.out.println(e);};
                update_all = false;				// Wait 1 seconds then reset "update_all" flag
            }
        }
    }

    /**
     * port_number counts up until a name matches; if no port matches, it ends equal to the list
     * length, e.g. ports [ttyS0, ttyACM0] give 1 and ports [ttyS0] give 1 == length, so not found.
     * Returns true only when the matched port also opens.
     */
    private boolean get_teensy() {
        String windows = "COM9";					// Set Windows Port
        String linux = "ttyACM0";					// Set Linux /dev

        SerialPort[] serial_ports = SerialPort.getCommPorts();	// Get ports list
        int port_number = 0;

        for (SerialPort port : serial_ports) {
            if(port.getSystemPortName().equals(windows) || port.getSystemPortName().equals(linux)) {
                break;
            }
            port_number ++;					// Look for specified port
        }

        if (port_number == serial_ports.length) {
            System.out.print(".");				// Port not found (display .)
            return false;
        }

        teensy = serial_ports[port_number];			// Get port

        if (!teensy.openPort()) {				// Open port
            System.out.print("#");				// Port not open (display #)
            return false;
        }

        teensy.setComPortTimeouts(SerialPort.TIMEOUT_SCANNER, 0, 0);

        return true;
    }

    private void get_ip_address(String ini_path) {
        Ini ini_file;

        // Snapshot of the old record; on an unreadable file the method returns early, keeping the
        // old octets and leaving the flag alone.
        String updated_required = Arrays.toString(ip_address);

        try {
            ini_file = new Ini(new FileReader(ini_path));
        } catch (Exception e) {
            return;
        }

        // Takes the part of the IPADDR value after its first '=', strips surrounding quotes and
        // splits on dots into four octets.
        String [] data = ini_file.get("eth0").get("IPADDR").split("=")[1].replaceAll("^\"|\"$", "").split("\\.");
        // Octets above 127 wrap negative in the cast but keep their bit pattern, e.g. 192 becomes
        // -64, which is 0xC0.
        ip_address[1] = (byte)Integer.parseInt(data[0]);
        ip_address[2] = (byte)Integer.parseInt(data[1]);
        ip_address[3] = (byte)Integer.parseInt(data[2]);
        ip_address[4] = (byte)Integer.parseInt(data[3]);

        if (!updated_required.equals(Arrays.toString(ip_address))) update_ip = true;
    }

    private void get_array_setup(String ini_path) {
        Properties ini_file = new Properties();

        int array_slots = 0;
        int array_status = 0;
        int mover_active = 0;
        int parity_active = 0;

        String updated_required = Arrays.toString(array_setup);

        try (FileReader ini_reader = new FileReader(ini_path)) {
            ini_file.load(ini_reader);                      // Closed each second, else file handles run out
        } catch (Exception e) {
            System.out.println(e);
            return;
        }

        // Every value in this file is quoted, so each one has a leading and trailing quote
        // stripped before use.
        String array_color = ini_file.getProperty("mdColor").replaceAll("^\"|\"$","");
        array_slots = Integer.parseInt(ini_file.getProperty("sbNumDisks").replaceAll("^\"|\"$",""));
        array_disks = Integer.parseInt(ini_file.getProperty("mdNumDisks").replaceAll("^\"|\"$",""));
        cache_disks = Integer.parseInt(ini_file.getProperty("cacheSbNumDisks").replaceAll("^\"|\"$",""));
        mover_active = (ini_file.getProperty("shareMoverActive").replaceAll("^\"|\"$","").equals("yes")) ? 1 : 0;
        // Any mdResync value other than "0" counts as active.
        parity_active = (ini_file.getProperty("mdResync").replaceAll("^\"|\"$","").equals("0")) ? 0 : 1;

        // Example: sbNumDisks 5 and mdNumDisks 4 give 2 - 1 = 1 parity disk; with 5 and 5 it is 2,
        // but never more than array_disks.
        parity_disks = Math.min(2 - (array_slots - array_disks), array_disks);   // No more parity than disks

        // A colour not listed leaves status 0, the same as green-blink.
        switch(array_color) {
            case "green-blink":
                array_status = 0;
                break;
            case "green-on":
                array_status = 1;
                break;
            case "yellow-on":
                array_status = 2;
                break;
            case "yellow-blink":
                array_status = 3;
                break;
        }

        // Cache adds exactly one row however many cache disks there are, e.g. 4 array disks and 2
        // cache disks give 5 rows.
        array_setup[1] = (byte)(array_disks + ((cache_disks >= 1) ? 1 : 0));
        array_setup[2] = (byte)array_status;
        array_setup[3] = (byte)mover_active;
        array_setup[4] = (byte)parity_active;

        if (!updated_required.equals(Arrays.toString(array_setup))) update_setup = true;
    }

    private void get_disk_setup(String ini_path) {
        Ini ini_file;
        Profile.Section drive;

        String disk_color;
        String drive_label;
        long disk_size;
        long disk_free;

        int disk_offset = 0;

        if (disk_setup.length != array_setup[1]) disk_setup = new byte[array_setup[1]][5];   // One row per disk the display is told of


        try {
            ini_file = new Ini(new FileReader(ini_path));
        } catch (Exception e) {
            return;
        }

        String updated_required = (cache_disks >= 1) ? Arrays.toString(disk_setup[disk_offset]) : "";   // No cache row without a cache

        // Each pass reads the same "cache" section into the same row, since disk_offset only
        // advances after the loop.
        for (int x = 0; x < cache_disks; x++) {
            drive = ini_file.get("\"cache\"");
            disk_color = drive.get("color").replaceAll("^\"|\"$","");
            disk_size = Long.parseLong(drive.get("fsSize").replaceAll("^\"|\"$",""));
            disk_free = Long.parseLong(drive.get("fsFree").replaceAll("^\"|\"$",""));
            disk_setup[disk_offset][0] = (byte)2;
            disk_setup[disk_offset][1] = (byte)disk_offset;
            disk_setup[disk_offset][2] = (byte)2;

            // An unlisted colour leaves byte 3 as it was last cycle, or 0 in a newly allocated
            // row.
            switch (disk_color) {
                case "green-blink":
                    disk_setup[disk_offset][3] = (byte)0;
                    break;
                case "green-on":
                    disk_setup[disk_offset][3] = (byte)1;
                    break;
                case "blue-on":
                    disk_setup[disk_offset][3] = (byte)4;
                    break;
                case "grey-off":
                    disk_setup[disk_offset][3] = (byte)5;
                    break;
            }

            // Used percentage in long arithmetic, e.g. size 1000 and free 250 give 750 * 100 /
            // 1000 = 75.
            disk_setup[disk_offset][4] = (byte)((disk_size == 0) ? 0 : ((disk_size - disk_free) * 100) / disk_size);   // No size while unmounted
        }

        if (cache_disks >= 1 && !updated_required.equals(Arrays.toString(disk_setup[disk_offset]))) update_disks = true;
        if (cache_disks >= 1) disk_offset++;

        for (int x = 0; x < parity_disks; x++) {
            updated_required = Arrays.toString(disk_setup[disk_offset]);
            // Section names keep their quotes: x = 0 reads "parity", x = 1 reads "parity2".
            drive = ini_file.get("\"parity" + ((x >= 1) ? x + 1 : "") + "\"");
            disk_color = drive.get("color").replaceAll("^\"|\"$","");
            disk_setup[disk_offset][0] = (byte)2;
            disk_setup[disk_offset][1] = (byte)disk_offset;
            disk_setup[disk_offset][2] = (byte)1;

            switch (disk_color) {
                case "green-blink":
                    disk_setup[disk_offset][3] = (byte)0;
                    break;
                case "green-on":
                    disk_setup[disk_offset][3] = (byte)1;
                    break;
                case "yellow-on":
                    disk_setup[disk_offset][3] = (byte)2;
                    break;
                case "red-on":
                    disk_setup[disk_offset][3] = (byte)3;
                    break;
                case "blue-on":
                    disk_setup[disk_offset][3] = (byte)4;
                    break;
                case "grey-off":
                    disk_setup[disk_offset][3] = (byte)5;
                    break;
            }

            // Parity rows read no size, so they always report 100.
            disk_setup[disk_offset][4] = (byte)100;
            if (!updated_required.equals(Arrays.toString(disk_setup[disk_offset]))) update_disks = true;
            disk_offset++;
        }

        // Data disks fill the rows after cache and parity, from "disk1" upward; the total matches
        // the row count set in get_array_setup.
        for (int x = 0; x < array_disks - parity_disks; x++) {
            updated_required = Arrays.toString(disk_setup[disk_offset]);
            drive_label = "\"disk" + (x + 1) + "\"";
            drive = ini_file.get(drive_label);
            disk_color = drive.get("color").replaceAll("^\"|\"$","");
            disk_size = Long.parseLong(drive.get("fsSize").replaceAll("^\"|\"$",""));
            disk_free = Long.parseLong(drive.get("fsFree").replaceAll("^\"|\"$",""));
            disk_setup[disk_offset][0] = (byte)2;
            disk_setup[disk_offset][1] = (byte)disk_offset;
            disk_setup[disk_offset][2] = (byte)3;

            switch (disk_color) {
                case "green-blink":
                    disk_setup[disk_offset][3] = (byte)0;
                    break;
                case "green-on":
                    disk_setup[disk_offset][3] = (byte)1;
                    break;
                case "yellow-on":
                    disk_setup[disk_offset][3] = (byte)2;
                    break;
                case "red-on":
                    disk_setup[disk_offset][3] = (byte)3;
                    break;
                case "blue-on":
                    disk_setup[disk_offset][3] = (byte)4;
                    break;
                case "grey-off":
                    disk_setup[disk_offset][3] = (byte)5;
                    break;
            }

            disk_setup[disk_offset][4] = (byte)((disk_size == 0) ? 0 : ((disk_size - disk_free) * 100) / disk_size);   // No size while unmounted
            if (!updated_required.equals(Arrays.toString(disk_setup[disk_offset]))) update_disks = true;
            disk_offset++;
        }
    }

    /**
     * Each flag is cleared before its write, and a 2 ms pause follows every packet; each disk row
     * goes out as its own packet.
     */
    private void send_data() {
        byte[] send_buffer;

        if (teensy.isOpen()) {
            if (update_ip || update_all) {
                update_ip = false;
                System.out.println("Updating IP Address");
                send_buffer = encode_bytes(ip_address);
                teensy.writeBytes(send_buffer, send_buffer.length);
                try{TimeUnit.MILLISECONDS.sleep(2);  }catch(Exception e){System.out.println(e);};
            }

            if (update_setup || update_all) {
                update_setup = false;
                System.out.println("Updating Array Setup");
                send_buffer = encode_bytes(array_setup);
                teensy.writeBytes(send_buffer, send_buffer.length);
                try{TimeUnit.MILLISECONDS.sleep(2);  }catch(Exception e){System.out.println(e);};
            }

            if (update_disks || update_all) {
                update_disks = false;
                System.out.println("Updating Disk Information");
                for (int x = 0; x < disk_setup.length; x++) {
                    send_buffer = encode_bytes(disk_setup[x]);
                    teensy.writeBytes(send_buffer, send_buffer.length);
                    try{TimeUnit.MILLISECONDS.sleep(2);  }catch(Exception e){System.out.println(e);};
                }
            }
        }
    }

    /**
     * Frames a record as start marker, total frame length, payload, stop marker. Bytes of 0xFD or
     * above become 0xFD followed by value minus 0xFD, e.g. {1, 0xFE} gives FE 06 01 FD 01 FF.
     */
    private byte[] encode_bytes(byte[] byte_array) {
        // Starts at 3 for the start marker, length byte and stop marker; escaped bytes then cost 2
        // and all others 1.
        int encoded_size = 3;

        for (int x = 0; x < byte_array.length; x++) {
            if ((byte_array[x] & 0xFF) >= 0xFD ) {
                encoded_size += 2;
            } else encoded_size += 1;
        }

        byte[] byte_array_encoded = new byte[encoded_size];
        byte_array_encoded[0] = start_bit;
        byte_array_encoded[1] = (byte)encoded_size;
        byte_array_encoded[encoded_size - 1] = stop_bit;

        // Reused as the write index, starting just past the start marker and length byte.
        encoded_size = 2;

        for (int x = 0; x < byte_array.length; x++) {
            if ((byte_array[x] & 0xFF) >= 0xFD ) {
                byte_array_encoded[encoded_size++] = (byte)0xFD;
                // For a signed byte, 0xFE is -2, and -2 - 253 = -255, which casts to 1; the
                // results for 0xFD to 0xFF are 0 to 2.
                byte_array_encoded[encoded_size] = (byte)(byte_array[x] - 0xFD);
            } else byte_array_encoded[encoded_size] = byte_array[x];
            encoded_size++;
        }

        return byte_array_encoded;

    }

    /**
     * Prints the section count, the temp key of the quoted parity section and every section name;
     * read errors propagate to the caller.
     */
    private static void load_ini(String ini_path) throws Exception {
        Profile.Section drive;

        Ini ini = new Ini(new FileReader(ini_path));

        System.out.print("Number of sections: " + ini.size() + "\n");

        drive = ini.get("\"parity\"");
        String temp = drive.get("temp");
        System.out.print("Parity Temp: " + temp + "\n");

        for (String sectionName : ini.keySet()) {
            System.out.println("[" + sectionName + "]");
        }



    }
}
