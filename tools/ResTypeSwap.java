/*
 * Rewrites an aapt-built apk and the generated Java sources so that resource ids of package 0x7f
 * with type typeA take type typeB, and the reverse. main copies each zip entry and patches
 * resources.arsc and binary XML in place through a little-endian ByteBuffer, using fixArsc,
 * fixPackage and fixXml. All three send ids through map and typed values through fixValue. It then
 * rewrites hex literals in the .java files under args[4]. typeA and typeB are shared static state,
 * so they must be parsed before any patching.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build tool: swaps two resource type ids of package 0x7f in an aapt-built apk and in the generated R.java.
 * aapt v1 always gives attr the type id 1, but the app holds anim ids as 0x7f01xxxx; public.xml pins anim
 * at 0x7f02xxxx and this tool turns 0x7f01 into 0x7f02 and back in resources.arsc, in every binary XML and
 * in R.java. Usage: java tools/ResTypeSwap.java in.ap_ out.ap_ 1 2 genDir
 */
public class ResTypeSwap {
    /**
     * Set once by main from args[2] and args[3], and read by map, fixPackage and the R.java pass.
     */
    static int typeA, typeB;

    static int map(int id) {
        if ((id >>> 24) != 0x7f) {
            return id;
        }
        int t = (id >>> 16) & 0xff;
        int nt = t == typeA ? typeB : t == typeB ? typeA : t;
        return (id & 0xff00ffff) | (nt << 16);
    }

    /** Res_value at off: size u16, res0 u8, dataType u8, data u32. */
    static void fixValue(ByteBuffer b, int off) {
        int dataType = b.get(off + 3) & 0xff;
        // Android data types 1, 2, 7 and 8 are references, attributes and their dynamic forms.
        // Other types, such as strings or integers, are skipped so their data is never mistaken
        // for an id.
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) {
            b.putInt(off + 4, map(b.getInt(off + 4)));
        }
    }

    static void fixArsc(ByteBuffer b) {
        // Chunks begin after the table header, whose size is the u16 at offset 2. Each chunk's u32
        // size at +4 steps to the next chunk.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) {
                fixPackage(b, pos, size);
            }
            pos += size;
        }
    }

    static void fixPackage(ByteBuffer b, int pkg, int pkgSize) {
        // type names: entry i of the type string pool names type i+1
        int pool = pkg + b.getInt(pkg + 268);
        // 268 is the typeStrings offset in the package header: an 8-byte chunk header, a 4-byte id
        // and a 256-byte name. Swapping the two string offsets swaps the type names, so each name
        // follows its id.
        int offs = pool + (b.getShort(pool + 2) & 0xffff);
        int a = offs + 4 * (typeA - 1), c = offs + 4 * (typeB - 1);
        int tmp = b.getInt(a);
        b.putInt(a, b.getInt(c));
        b.putInt(c, tmp);

        int pos = pkg + (b.getShort(pkg + 2) & 0xffff);
        while (pos < pkg + pkgSize) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // 0x0202 (type spec) and 0x0201 (type) chunks both hold the type id byte at +8.
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                b.put(pos + 8, (byte) (id == typeA ? typeB : id == typeB ? typeA : id));
            }
            if (type == 0x0201) {
                int count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    // The entry offset array starts right after the chunk header; entries lie at
                    // entriesStart plus each offset.
                    int eo = b.getInt(pos + header + 4 * i);
                    // -1 means this configuration has no value for entry i.
                    if (eo == -1) {
                        continue;
                    }
                    int e = entries + eo;
                    int eSize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
                    // When flag bit 1 is clear, the entry is simple and its Res_value follows the
                    // eSize-byte header. When it is set, the entry is a map: a parent id at +8, a
                    // count at +12, then 12-byte items of an attribute id and a Res_value.
                    if ((flags & 1) == 0) {
                        fixValue(b, e + eSize);
                    } else {
                        b.putInt(e + 8, map(b.getInt(e + 8)));
                        int n = b.getInt(e + 12);
                        for (int k = 0; k < n; k++) {
                            int m = e + eSize + 12 * k;
                            b.putInt(m, map(b.getInt(m)));
                            fixValue(b, m + 4);
                        }
                    }
                }
            }
            pos += size;
        }
    }

    static void fixXml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // 0x0180 is the resource map, an array of attribute ids, each of which is remapped.
            if (type == 0x0180) {
                for (int p = pos + header; p < pos + size; p += 4) {
                    b.putInt(p, map(b.getInt(p)));
                }
            } else if (type == 0x0102) {
                // 0x0102 is a start tag. Attributes begin at attributeStart with an attributeSize
                // stride; each holds namespace, name and raw value (12 bytes) before its
                // Res_value.
                int ext = pos + header;
                int start = b.getShort(ext + 8) & 0xffff, aSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) {
                    fixValue(b, ext + start + aSize * i + 12);
                }
            } else if (type == 0x0104) {
                // 0x0104 is CDATA: a 4-byte string ref, then the typed value.
                fixValue(b, pos + header + 4);
            }
            pos += size;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        typeA = Integer.parseInt(args[2]);
        typeB = Integer.parseInt(args[3]);
        try (ZipFile in = new ZipFile(args[0]); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            Enumeration<? extends ZipEntry> all = in.entries();
            while (all.hasMoreElements()) {
                ZipEntry ze = all.nextElement();
                byte[] data;
                try (InputStream is = in.getInputStream(ze)) {
                    data = readAll(is);
                }
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (ze.getName().equals("resources.arsc")) {
                    fixArsc(b);
                } else if (ze.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    fixXml(b);
                }
                ZipEntry oe = new ZipEntry(ze.getName());
                oe.setMethod(ze.getMethod());
                // STORED entries must carry size, compressed size and CRC before putNextEntry, or
                // ZipOutputStream throws. Deflated entries get these filled in as they are
                // written.
                if (ze.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    oe.setSize(data.length);
                    oe.setCompressedSize(data.length);
                    oe.setCrc(crc.getValue());
                }
                out.putNextEntry(oe);
                out.write(data);
                out.closeEntry();
            }
        }

        // R.java: 0x7f01xxxx <-> 0x7f02xxxx
        Pattern p = Pattern.compile(String.format("0x7f(%02x|%02x)([0-9a-f]{4})", typeA, typeB));
        List<Path> sources;
        try (Stream<Path> s = Files.walk(Paths.get(args[4]))) {
            sources = s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path f : sources) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                int t = Integer.parseInt(m.group(1), 16);
                // Each match becomes the other type in one pass, so 0x7f020003 becomes 0x7f010003
                // and is never swapped back. Only lowercase hex matches the pattern.
                m.appendReplacement(sb, String.format("0x7f%02x%s", t == typeA ? typeB : typeA, m.group(2)));
            }
            m.appendTail(sb);
            // Every .java file is rewritten, even when nothing matched.
            Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
