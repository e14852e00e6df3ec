/*
 * Tests Main's reading of the network, var and disks ini files and its packing of the results into
 * byte frames, reaching Main's private methods and fields by reflection. Each test writes ini text
 * into a temporary folder and passes the path to a get_ method. It then checks the byte arrays and
 * update flags that method leaves in Main's fields. Disk rows depend on the array setup read
 * earlier, so get_array_setup must run before get_disk_setup.
 */
package com.norvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards, so files with the same
     * name never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit 4 builds a new MainTest for each test method, so each test starts with a new Main that
     * holds no earlier readings.
     */
    private final Main main = new Main();

    // Calls Main's private method of that name, or reads its field (sets it first when a value is given)
    private Object reach(String name, Object... args) throws Exception {
        // Methods are matched by name alone, so with an overloaded name the first one in the
        // unordered array is called. A byte[] passed as the only argument becomes one element
        // rather than being spread.
        for (Method method : Main.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(main, args);
            }
        }
        // This runs only when no method has the name, and an unknown name throws
        // NoSuchFieldException. Passing one argument writes the field, which is how the flag test
        // clears flags.
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        if (args.length == 1) field.set(main, args[0]);
        return field.get(main);
    }

    private String write(String name, String... lines) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Each line ends with a line separator, and an existing file with the same name is
        // overwritten, so helpers can rewrite var.ini or disks.ini within one test.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    private String var_ini(int slots, int disks, int cache) throws Exception {
        return write("var.ini", "mdColor=\"yellow-on\"", "sbNumDisks=\"" + slots + "\"", "mdNumDisks=\"" + disks + "\"",
                "cacheSbNumDisks=\"" + cache + "\"", "shareMoverActive=\"yes\"", "mdResync=\"1953514552\"");
    }

    /**
     * Only disk1's free space varies. The cache uses 100 of 400 and disk3 uses 900 of 1000, which
     * the rows report as 25 and 90.
     */
    private String disks_ini(String disk1_free) throws Exception {
        return write("disks.ini",
                "[\"parity\"]", "color=\"green-on\"", "fsSize=\"0\"", "fsFree=\"0\"",
                "[\"parity2\"]", "color=\"red-on\"", "fsSize=\"0\"", "fsFree=\"0\"",
                "[\"disk1\"]", "color=\"blue-on\"", "fsSize=\"1000\"", "fsFree=\"" + disk1_free + "\"",
                "[\"disk2\"]", "color=\"grey-off\"", "fsSize=\"1000\"", "fsFree=\"1000\"",
                "[\"disk3\"]", "color=\"yellow-on\"", "fsSize=\"1000\"", "fsFree=\"100\"",
                "[\"cache\"]", "color=\"green-blink\"", "fsSize=\"400\"", "fsFree=\"300\"");
    }

    private byte[][] disk_rows(int slots, int disks, int cache) throws Exception {
        // The array setup is read first because without it get_disk_setup yields no rows.
        reach("get_array_setup", var_ini(slots, disks, cache));
        reach("get_disk_setup", disks_ini("250"));
        return (byte[][]) reach("disk_setup");
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int x = 0; x < values.length; x++) result[x] = (byte) values[x];
        return result;
    }

    @Test
    public void ip_address_is_read_from_eth0_and_sent_as_frame_type_0() throws Exception {
        reach("get_ip_address", write("network.ini", "[eth0]", "IPADDR:0=\"10.0.4.253\""));
        // The frame opens with 0xFE and closes with 0xFF, and its second byte is the length of the
        // whole frame. Here the length is nine, because a zero byte follows the 0xFD payload byte.
        assertArrayEquals(bytes(0xFE, 9, 0, 10, 0, 4, 0xFD, 0, 0xFF), (byte[]) reach("encode_bytes", reach("ip_address")));
    }

    @Test
    public void array_setup_is_read_from_var_ini_and_sent_as_frame_type_1() throws Exception {
        String var = var_ini(4, 3, 1);
        reach("get_array_setup", var);
        assertArrayEquals(bytes(1, 4, 2, 1, 1), (byte[]) reach("array_setup"));
        // No extra byte appears here, so the length is 8: start, length, five payload bytes and
        // end.
        assertArrayEquals(bytes(0xFE, 8, 1, 4, 2, 1, 1, 0xFF), (byte[]) reach("encode_bytes", reach("array_setup")));

        int open_files = new File("/proc/self/fd").list().length;   // Read each second: no file handle may stay open
        for (int x = 0; x < 20; x++) reach("get_array_setup", var);
        // Twenty reads must add fewer than ten descriptors, which fails if each read leaves its
        // file open. This check relies on Linux /proc.
        assertTrue(new File("/proc/self/fd").list().length - open_files < 10);
    }

    @Test
    public void disks_are_read_from_disks_ini_as_one_row_each_cache_parity_data() throws Exception {
        reach("get_disk_setup", disks_ini("250"));          // var.ini not read yet, then no disks
        assertEquals(0, ((byte[][]) reach("disk_setup")).length);
        assertEquals(0, disk_rows(0, 0, 0).length);

        reach("get_array_setup", var_ini(3, 2, 1));          // Array stopped: no file system sizes
        reach("get_disk_setup", write("disks.ini", "[\"parity\"]", "color=\"green-on\"",
                "[\"disk1\"]", "color=\"green-on\"", "fsSize=\"0\"", "fsFree=\"0\"",
                "[\"cache\"]", "color=\"green-on\"", "fsSize=\"0\"", "fsFree=\"0\""));
        // When fsSize is zero, the last byte, the used percentage, is 0 for both cache and data
        // rows.
        assertArrayEquals(bytes(2, 0, 2, 1, 0), ((byte[][]) reach("disk_setup"))[0]);
        assertArrayEquals(bytes(2, 2, 3, 1, 0), ((byte[][]) reach("disk_setup"))[2]);

        byte[][] rows = disk_rows(4, 3, 1);
        // The count is one cache row plus mdNumDisks rows: 1 + 3 = 4.
        assertEquals(4, rows.length);
        // In the cache row, third byte 2 marks the cache, and 100 used of 400 gives 25.
        assertArrayEquals(bytes(2, 0, 2, 0, 25), rows[0]);
        assertArrayEquals(bytes(2, 1, 1, 1, 100), rows[1]);
        // disk1 uses 750 of 1000, giving 75. Data rows carry 3 as their third byte, and parity
        // rows carry 1.
        assertArrayEquals(bytes(2, 2, 3, 4, 75), rows[2]);
        assertArrayEquals(bytes(2, 3, 3, 5, 0), rows[3]);
    }

    @Test
    public void disk_rows_follow_dual_parity_no_cache_and_cache_pool() throws Exception {
        // With no cache there is no cache row, so the five rows are parity, parity2 and disk1 to
        // disk3.
        byte[][] rows = disk_rows(5, 5, 0);                 // Dual parity, no cache
        assertEquals(5, rows.length);
        assertArrayEquals(bytes(2, 0, 1, 1, 100), rows[0]);
        assertArrayEquals(bytes(2, 1, 1, 3, 100), rows[1]);
        assertArrayEquals(bytes(2, 4, 3, 2, 90), rows[4]);

        // A cache count of 2 still yields a single cache row: 3 + 1 = 4.
        rows = disk_rows(4, 3, 2);                          // Two-device cache pool is one row
        assertEquals(4, rows.length);
        assertArrayEquals(bytes(2, 0, 2, 0, 25), rows[0]);
        assertArrayEquals(bytes(2, 3, 3, 5, 0), rows[3]);
    }

    @Test
    public void update_flags_are_set_only_on_change_and_missing_files_keep_values() throws Exception {
        String network = write("network.ini", "[eth0]", "IPADDR:0=\"10.0.4.253\"");
        reach("get_ip_address", network);
        disk_rows(4, 3, 1);
        // The first readings differ from Main's empty start, so all three flags are set.
        assertTrue((boolean) reach("update_ip") && (boolean) reach("update_setup") && (boolean) reach("update_disks"));

        // Clearing the fields here means the asserts below see only what the repeated reads set.
        for (String flag : new String[] {"update_ip", "update_setup", "update_disks"}) reach(flag, false);
        reach("get_ip_address", network);
        disk_rows(4, 3, 1);
        assertFalse((boolean) reach("update_ip") || (boolean) reach("update_setup") || (boolean) reach("update_disks"));

        String missing = new File(folder.getRoot(), "missing.ini").getPath();
        reach("get_ip_address", missing);
        reach("get_array_setup", missing);
        reach("get_disk_setup", missing);
        // A missing file leaves the last IP, setup and disk values in place.
        assertArrayEquals(bytes(0, 10, 0, 4, 0xFD), (byte[]) reach("ip_address"));
        assertArrayEquals(bytes(1, 4, 2, 1, 1), (byte[]) reach("array_setup"));
        assertArrayEquals(bytes(2, 2, 3, 4, 75), ((byte[][]) reach("disk_setup"))[2]);

        // disk1 now uses 500 of 1000, which changes only its row, so only update_disks is set.
        reach("get_disk_setup", disks_ini("500"));
        assertTrue((boolean) reach("update_disks"));
        assertFalse((boolean) reach("update_ip") || (boolean) reach("update_setup"));
    }
}
