// Builds the app's data pack (raw resource RawIds.rawResourceId) in the format libapi/ResMgr reads:
// LE int count, then count x {32-byte folder, 32-byte file name (UTF-8, NUL-padded), LE int size,
// LE int absolute offset}, then the file data. Each subfolder of srcDir is one pack folder; folders and
// the files in each are sorted by name, so the first file of a list folder is its "none" item.
// Usage: java tools/ResPack.java <srcDir> <outFile>
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResPack {
    static final int NAME_SIZE = 32;
    /**
     * Each header entry is 72 bytes: two 32-byte names plus the size and offset ints.
     */
    static final int ENTRY_SIZE = NAME_SIZE * 2 + 8;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools/ResPack.java <srcDir> <outFile>");
            System.exit(2);
        }
        List<File[]> entries = new ArrayList<>();
        for (File folder : sorted(new File(args[0]))) {
            // Plain files directly in srcDir are skipped; only files inside a subfolder are
            // packed.
            if (!folder.isDirectory()) continue;
            for (File file : sorted(folder)) {
                if (file.isFile()) entries.add(new File[]{folder, file});
            }
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeInt(header, entries.size());
        // File data starts right after the count and all entries; e.g. 3 files give 4 + 3 * 72 =
        // 220.
        int offset = 4 + entries.size() * ENTRY_SIZE;
        for (File[] e : entries) {
            byte[] bytes = Files.readAllBytes(e[1].toPath());
            writeName(header, e[0].getName());
            writeName(header, e[1].getName());
            writeInt(header, bytes.length);
            // The offset is taken before this file's bytes are appended, so it points at the
            // file's first byte in the output.
            writeInt(header, offset + data.size());
            data.write(bytes);
        }

        File out = new File(args[1]);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            header.writeTo(fos);
            data.writeTo(fos);
        }
        System.out.println("ResPack: " + entries.size() + " files, " + out.length() + " bytes -> " + out);
    }

    static File[] sorted(File dir) {
        // Names starting with a dot are left out, so hidden files never become entries.
        File[] files = dir.listFiles(f -> !f.getName().startsWith("."));
        if (files == null) throw new IllegalArgumentException("not a folder: " + dir);
        // String.compareTo is case-sensitive, so "B" sorts before "a".
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    static void writeName(ByteArrayOutputStream os, String name) {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        // A name of exactly 32 bytes is written with no NUL after it.
        if (b.length > NAME_SIZE) throw new IllegalArgumentException("name longer than 32 bytes: " + name);
        os.write(b, 0, b.length);
        for (int i = b.length; i < NAME_SIZE; i++) os.write(0);
    }

    static void writeInt(ByteArrayOutputStream os, int v) {
        // write(int) keeps only the low 8 bits, so these four calls emit the int lowest byte
        // first.
        os.write(v);
        os.write(v >> 8);
        os.write(v >> 16);
        os.write(v >> 24);
    }
}
