package com.dorvivio.diskdiggerpro;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Small real sample files, made in memory, that the detectors in the filetypes package recognise
 * and size. Each sample's detected size is its length.
 */
public final class Samples {

    private Samples() {
    }

    /** A growing byte array with little or big endian writers. */
    private static final class Buf extends ByteArrayOutputStream {
        final boolean le;

        Buf(boolean le) {
            this.le = le;
        }

        Buf u8(int v) {
            write(v);
            return this;
        }

        Buf u16(int v) {
            return le ? u8(v).u8(v >> 8) : u8(v >> 8).u8(v);
        }

        Buf u32(long v) {
            return le ? u16((int) v).u16((int) (v >> 16)) : u16((int) (v >> 16)).u16((int) v);
        }

        Buf b(byte[] a) {
            write(a, 0, a.length);
            return this;
        }

        Buf s(String text) {
            return b(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        Buf zeros(int n) {
            return b(new byte[n]);
        }

        /** A 12-byte TIFF IFD entry; SHORT values sit in the first half, BYTE values as given. */
        Buf ent(int tag, int type, int count, int value) {
            u16(tag).u16(type).u32(count);
            if (type == 3)
                return u16(value).u16(0);
            return type == 1 ? u8(value >> 24).u8(value >> 16).u8(value >> 8).u8(value) : u32(value);
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static long crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    /** A RIFF chunk (le: type, body length) or an ISO box (big endian: size with header, type). */
    private static byte[] box(boolean le, String type, byte[] body) {
        Buf b = new Buf(le);
        return (le ? b.s(type).u32(body.length) : b.u32(body.length + 8).s(type)).b(body).toByteArray();
    }

    /** A 16x16 colour gradient written by ImageIO in the given format. */
    private static byte[] image(String format) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++)
            img.setRGB(i % 16, i / 16, (i % 16) * 0x100000 + (i / 16) * 0x1000 + 0x80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, format, out))
                throw new IllegalStateException("no ImageIO writer for " + format);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    /** A 1x1 GIF89a (colour table, graphic control extension, image, trailer); sized to the trailer. */
    public static byte[] gif() {
        return new Buf(true).s("GIF89a").u16(1).u16(1).u8(0x80).u8(0).u8(0)
                .u8(0xFF).u8(0xFF).u8(0xFF).u8(0).u8(0).u8(0)
                .u8(0x21).u8(0xF9).u8(4).u8(0).u16(0).u8(0).u8(0)
                .u8(0x2C).u16(0).u16(0).u16(1).u16(1).u8(0)
                .u8(2).u8(2).u8(0x44).u8(0x01).u8(0)
                .u8(0x3B).toByteArray();
    }

    /** A 16x16 PNG written by ImageIO; sized by its chunks up to IEND. */
    public static byte[] png() {
        return image("png");
    }

    /** A 16x16 baseline JPEG (JFIF) written by ImageIO; sized to its EOI marker. */
    public static byte[] jpeg() {
        return image("jpg");
    }

    /**
     * {@link #jpeg()} with an APP1 Exif segment right after SOI whose Exif IFD holds
     * DateTimeOriginal (0x9003) = date, written "yyyy:MM:dd HH:mm:ss".
     */
    public static byte[] jpegWithExifDate(String date) {
        byte[] jpeg = jpeg();
        byte[] tiff = tiff(true, new byte[0], date, true, false, false);
        byte[] exif = new Buf(false).s("Exif").u16(0).b(tiff).toByteArray();
        return new Buf(false).u16(0xFFD8).u16(0xFFE1).u16(exif.length + 2).b(exif)
                .b(Arrays.copyOfRange(jpeg, 2, jpeg.length)).toByteArray();
    }

    /** An ID3v2 text frame: ISO-8859-1 encoding byte, then the text. */
    private static byte[] id3Frame(int version, String id, String text) {
        byte[] body = new Buf(false).u8(0).s(text).toByteArray();
        return new Buf(false).s(id).u32(version == 4 ? synchsafe(body.length) : body.length).u16(0).b(body)
                .toByteArray();
    }

    private static int synchsafe(int v) {
        return (v & 0x7F) | (v << 1 & 0x7F00) | (v << 2 & 0x7F0000) | (v << 3 & 0x7F000000);
    }

    /** ID3v2.version tag (TPE1, TIT2, 16 bytes of padding) then five silent 128 kbps 44.1 kHz frames. */
    private static byte[] mp3(int version, String artist, String title) {
        byte[] frames = new Buf(false).b(id3Frame(version, "TPE1", artist)).b(id3Frame(version, "TIT2", title))
                .zeros(16).toByteArray();
        Buf b = new Buf(false).s("ID3").u8(version).u8(0).u8(0).u32(synchsafe(frames.length)).b(frames);
        for (int i = 0; i < 5; i++)
            b.u32(0xFFFB9040L).zeros(413); // MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes
        return b.toByteArray();
    }

    /**
     * An MP3 with an ID3v2.3 tag (TPE1 = artist, TIT2 = title) and five MPEG frames.
     */
    public static byte[] mp3Id3v23(String artist, String title) {
        return mp3(3, artist, title);
    }

    /** As {@link #mp3Id3v23} with an ID3v2.4 tag (synchsafe frame sizes). */
    public static byte[] mp3Id3v24(String artist, String title) {
        return mp3(4, artist, title);
    }

    private static byte[] ftyp() {
        return box(false, "ftyp", new Buf(false).s("isom").u32(0x200).s("isommp41").toByteArray());
    }

    private static byte[] mdat() {
        return box(false, "mdat", new byte[64]);
    }

    /** An MP4: ftyp, moov (holding a version 0 mvhd), mdat; sized by its top-level boxes. */
    public static byte[] mp4() {
        byte[] mvhd = new Buf(false).u32(0).u32(0).u32(0).u32(1000).u32(0).u32(0x10000).u16(0x100).zeros(10)
                .u32(0x10000).zeros(12).u32(0x10000).zeros(12).u32(0x40000000).zeros(24).u32(2).toByteArray();
        return new Buf(false).b(ftyp()).b(box(false, "moov", box(false, "mvhd", mvhd))).b(mdat()).toByteArray();
    }

    /** An MP4 with ftyp and mdat but no moov: Mp4Detector sets its size to 0, so it is not found. */
    public static byte[] mp4WithoutMoov() {
        return new Buf(false).b(ftyp()).b(mdat()).toByteArray();
    }

    /** A narrowband AMR: "#!AMR\n" and ten 12.2 kbps frames (header byte 0x3C, 31 bytes each). */
    public static byte[] amr() {
        Buf b = new Buf(false).s("#!AMR\n");
        for (int i = 0; i < 10; i++)
            b.u8(0x3C).zeros(31);
        return b.toByteArray();
    }

    /** A wideband AMR: "#!AMR-WB\n" and ten 23.85 kbps frames (header byte 0x44, 60 bytes each). */
    public static byte[] amrWideband() {
        Buf b = new Buf(false).s("#!AMR-WB\n");
        for (int i = 0; i < 10; i++)
            b.u8(0x44).zeros(60);
        return b.toByteArray();
    }

    /** A RIFF WAVE, 8 kHz mono 16-bit PCM, 100 samples; sized by the RIFF length field. */
    public static byte[] wav() {
        byte[] fmt = new Buf(true).u16(1).u16(1).u32(8000).u32(16000).u16(2).u16(16).toByteArray();
        Buf samples = new Buf(true);
        for (int i = 0; i < 100; i++)
            samples.u16((int) (8000 * Math.sin(i / 4.0)));
        byte[] body = new Buf(true).s("WAVE").b(box(true, "fmt ", fmt)).b(box(true, "data", samples.toByteArray()))
                .toByteArray();
        return box(true, "RIFF", body);
    }

    /**
     * A one-page PDF: Info (1, with /Title), catalog (2), pages (3), page (4), xref, trailer; when
     * fileLength >= 0 a linearization dictionary (5) with /L fileLength comes first.
     */
    private static byte[] pdf(String title, long fileLength) {
        String[] objects = {
            "<</Title(" + title + ")/Producer(Samples)>>",
            "<</Type/Catalog/Pages 3 0 R>>",
            "<</Type/Pages/Kids[4 0 R]/Count 1>>",
            "<</Type/Page/Parent 3 0 R/MediaBox[0 0 200 200]>>",
            "<</Linearized 1/L " + fileLength + "/H[0 0]/O 4/E 0/N 1/T 0>>",
        };
        int count = fileLength >= 0 ? 5 : 4;
        int[] offsets = new int[count];
        StringBuilder sb = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        for (int k = 0; k < count; k++) {
            int i = count == 5 ? (k + 4) % 5 : k; // the linearization dictionary first
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(count + 1).append("\n0000000000 65535 f\r\n");
        for (int offset : offsets)
            sb.append(String.format("%010d 00000 n\r\n", offset));
        sb.append("trailer\n<</Size ").append(count + 1).append("/Root 2 0 R/Info 1 0 R>>\nstartxref\n")
                .append(xref).append("\n%%EOF\r\n");
        return ascii(sb.toString());
    }

    /**
     * A linearized PDF: its first object is a linearization dictionary whose /L is the file
     * length, which PdfDetector takes as the size; /Title(title) is in the Info object.
     * PdfDetector first reads 2 KB, so the device must go on 2 KB past the file's start.
     */
    public static byte[] pdfLinearized(String title) {
        long length = 0;
        byte[] bytes;
        while ((bytes = pdf(title, length)).length != length)
            length = bytes.length;
        return bytes;
    }

    /**
     * A PDF without linearization, sized by the scan for "%EOF", which counts two bytes of line
     * ending after it: this file ends "%%EOF\r\n". /Title(title) is in the Info object. Needs the
     * device to go on 2 KB past the file's start, as {@link #pdfLinearized} does.
     */
    public static byte[] pdf(String title) {
        return pdf(title, -1);
    }

    /** A RAR 1.5-4.x block with its header CRC (low 16 bits of CRC32 over the header after the CRC). */
    private static byte[] rarBlock(byte[] headAfterCrc) {
        return new Buf(true).u16((int) crc(headAfterCrc)).b(headAfterCrc).toByteArray();
    }

    /** A RAR 4 archive: marker, main header, one stored file "hello.txt", end of archive block. */
    public static byte[] rar() {
        byte[] data = ascii("hello from a rar archive\n");
        byte[] name = ascii("hello.txt");
        byte[] main = new Buf(true).u8(0x73).u16(0).u16(13).zeros(6).toByteArray();
        byte[] file = new Buf(true).u8(0x74).u16(0x8000).u16(32 + name.length).u32(data.length).u32(data.length)
                .u8(2).u32(crc(data)).u32(0x5A210000L).u8(29).u8(0x30).u16(name.length).u32(0x20).b(name)
                .toByteArray();
        return new Buf(true).s("Rar!").u8(0x1A).u8(7).u8(0).b(rarBlock(main)).b(rarBlock(file)).b(data)
                .u16(0x3DC4).u8(0x7B).u16(0x4000).u16(7).toByteArray();
    }

    /**
     * A ZIP written by ZipOutputStream from name/content pairs; a "mimetype" entry is stored,
     * the others deflated (so they carry data descriptors).
     */
    private static byte[] zip(String... nameAndText) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                byte[] data = ascii(nameAndText[i + 1]);
                ZipEntry e = new ZipEntry(nameAndText[i]);
                e.setTime(1262304000000L);
                if (e.getName().equals("mimetype")) {
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc(data));
                }
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private static byte[] ooxml(String part, String root) {
        return zip("[Content_Types].xml", XML + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/"
                + "content-types\"><Default Extension=\"xml\" ContentType=\"application/xml\"/></Types>",
                "_rels/.rels", XML + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/"
                + "relationships\"><Relationship Id=\"rId1\" Target=\"" + part + "\"/></Relationships>",
                part, XML + "<" + root + "/>");
    }

    /**
     * A plain ZIP (two deflated text files). ZipFamilyFileType looks
     * for the data descriptors in 1 KB reads, so the device must go on 1 KB past the file.
     */
    public static byte[] zip() {
        return zip("readme.txt", "A plain zip archive.\n", "docs/notes.txt", "Second entry, in a folder.\n");
    }

    /** A DOCX (word/document.xml). */
    public static byte[] docx() {
        return ooxml("word/document.xml", "w:document");
    }

    /** An XLSX (xl/workbook.xml). */
    public static byte[] xlsx() {
        return ooxml("xl/workbook.xml", "workbook");
    }

    /** A PPTX (ppt/presentation.xml). */
    public static byte[] pptx() {
        return ooxml("ppt/presentation.xml", "p:presentation");
    }

    /** An ODT: stored "mimetype" entry first. */
    public static byte[] odt() {
        return zip("mimetype", "application/vnd.oasis.opendocument.text",
                "content.xml", XML + "<office:document-content/>",
                "META-INF/manifest.xml", XML + "<manifest:manifest/>");
    }

    /** An EPUB: stored "mimetype" entry first. */
    public static byte[] epub() {
        return zip("mimetype", "application/epub+zip",
                "META-INF/container.xml", XML + "<container version=\"1.0\"/>",
                "content.opf", XML + "<package version=\"2.0\"/>");
    }

    /** An APK: AndroidManifest.xml and classes.dex entries. */
    public static byte[] apk() {
        return zip("AndroidManifest.xml", "\u0003\u0000\u0008\u0000", "classes.dex", "dex\n035\u0000",
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n");
    }

    /**
     * A version 3 compound file (512-byte sectors): header, FAT sector, directory sector (Root
     * Entry and one stream), then the 4096-byte stream in eight sectors. OfficeFileType sizes it
     * from the FAT's used entries: 11 sectors, 5632 bytes, the whole file.
     */
    private static byte[] ole(String stream, byte[] start) {
        int sectors = 4096 / 512;
        Buf b = new Buf(true).u32(0xE011CFD0L).u32(0xE11AB1A1L).zeros(16).u16(0x3E).u16(3).u16(0xFFFE)
                .u16(9).u16(6).zeros(10).u32(1).u32(1).u32(0).u32(4096).u32(0xFFFFFFFEL).u32(0)
                .u32(0xFFFFFFFEL).u32(0).u32(0);
        for (int i = 1; i < 109; i++)
            b.u32(0xFFFFFFFFL);
        b.u32(0xFFFFFFFDL).u32(0xFFFFFFFEL);
        for (int i = 0; i < sectors; i++)
            b.u32(i == sectors - 1 ? 0xFFFFFFFEL : 3 + i);
        for (int i = 2 + sectors; i < 128; i++)
            b.u32(0xFFFFFFFFL);
        dirEntry(b, "Root Entry", 5, 1, 0xFFFFFFFEL, 0);
        dirEntry(b, stream, 2, -1, 2, 4096);
        dirEntry(b, "", 0, -1, 0, 0);
        dirEntry(b, "", 0, -1, 0, 0);
        return b.b(start).zeros(4096 - start.length).toByteArray();
    }

    /** A 128-byte compound file directory entry (black node, no siblings). */
    private static void dirEntry(Buf b, String name, int type, int child, long startSector, int size) {
        byte[] utf16 = name.getBytes(StandardCharsets.UTF_16LE);
        b.b(utf16).zeros(64 - utf16.length).u16(name.isEmpty() ? 0 : utf16.length + 2).u8(type).u8(1)
                .u32(0xFFFFFFFFL).u32(0xFFFFFFFFL).u32(child).zeros(36).u32(startSector).u32(size).u32(0);
    }

    /** A Word 97 compound file: a "WordDocument" stream starting with the FIB magic; 5632 bytes. */
    public static byte[] doc() {
        return ole("WordDocument", new Buf(true).u16(0xA5EC).u16(0xC1).toByteArray());
    }

    /**
     * A Word 97 compound file of 30218 sectors (15 MB): its 237 FAT sectors are listed by the
     * header's 109 locators and two master sectors (127 and 1 more); sized from the last FAT
     * sector's 10 used entries.
     */
    public static byte[] docWithTwoMasterSectors() {
        int fat = 237, dir = fat + 2, stream = dir + 1, sectors = 236 * 128 + 10;
        Buf b = new Buf(true).u32(0xE011CFD0L).u32(0xE11AB1A1L).zeros(16).u16(0x3E).u16(3).u16(0xFFFE)
                .u16(9).u16(6).zeros(10).u32(fat).u32(dir).u32(0).u32(4096).u32(0xFFFFFFFEL).u32(0)
                .u32(fat).u32(2);
        for (int i = 0; i < 109; i++)
            b.u32(i);
        for (int i = 0; i < fat * 128; i++)
            b.u32(i < fat ? 0xFFFFFFFDL : i < dir ? 0xFFFFFFFCL : i == dir || i == sectors - 1 ? 0xFFFFFFFEL
                    : i < sectors ? i + 1 : 0xFFFFFFFFL);
        for (int i = 109; i < 236; i++)
            b.u32(i);
        b.u32(fat + 1).u32(236);
        for (int i = 0; i < 126; i++)
            b.u32(0xFFFFFFFFL);
        b.u32(0xFFFFFFFEL);
        dirEntry(b, "Root Entry", 5, 1, 0xFFFFFFFEL, 0);
        dirEntry(b, "WordDocument", 2, -1, stream, (sectors - stream) * 512);
        dirEntry(b, "", 0, -1, 0, 0);
        dirEntry(b, "", 0, -1, 0, 0);
        return b.u16(0xA5EC).u16(0xC1).zeros((sectors - stream) * 512 - 4).toByteArray();
    }

    /** An Excel 97 compound file: a "Workbook" stream with BOF and EOF records; 5632 bytes. */
    public static byte[] xls() {
        return ole("Workbook", new Buf(true).u16(0x809).u16(16).u16(0x600).u16(5).zeros(12).u16(0x0A).u16(0)
                .toByteArray());
    }

    /** A PowerPoint 97 compound file: a "PowerPoint Document" stream; 5632 bytes. */
    public static byte[] ppt() {
        return ole("PowerPoint Document", new Buf(true).u16(0xF).u16(0x3E8).u32(0).toByteArray());
    }

    /**
     * A TIFF: header (plus extra bytes, e.g. the CR2 marker), IFD0, an optional Exif IFD, the date
     * string, then an optional 8x8 8-bit grey strip. The file ends with its last value, at an
     * even length, so TiffFileType.computeLength gives its length.
     */
    private static byte[] tiff(boolean le, byte[] extra, String date, boolean exif, boolean dng, boolean strip) {
        int w = 8;
        byte[] d = ascii(date + "\0");
        int ifd0 = 8 + extra.length;
        int n0 = (strip ? 9 : 0) + 1 + (dng ? 1 : 0);
        int exifIfd = ifd0 + 2 + 12 * n0 + 4;
        int dateOff = exifIfd + (exif ? 18 : 0);
        int stripOff = dateOff + d.length + (d.length & 1);
        Buf b = new Buf(le).s(le ? "II" : "MM").u16(42).u32(ifd0).b(extra).u16(n0);
        if (strip)
            b.ent(256, 3, 1, w).ent(257, 3, 1, w).ent(258, 3, 1, 8).ent(259, 3, 1, 1).ent(262, 3, 1, 1)
                    .ent(273, 4, 1, stripOff).ent(277, 3, 1, 1).ent(278, 3, 1, w).ent(279, 4, 1, w * w);
        b.ent(exif ? 34665 : 306, exif ? 4 : 2, exif ? 1 : d.length, exif ? exifIfd : dateOff);
        if (dng)
            b.ent(0xC612, 1, 4, 0x01040000);
        b.u32(0);
        if (exif)
            b.u16(1).ent(0x9003, 2, d.length, dateOff).u32(0);
        b.b(d).zeros(d.length & 1);
        for (int i = 0; strip && i < w * w; i++)
            b.u8(i * 4);
        return b.toByteArray();
    }

    /** A little-endian ("II") 8x8 grey TIFF with DateTime (306) = date, "yyyy:MM:dd HH:mm:ss"; type TIF. */
    public static byte[] tiffLittleEndian(String date) {
        return tiff(true, new byte[0], date, false, false, true);
    }

    /** A big-endian ("MM") 8x8 grey TIFF with DateTime (306) = date; type TIF. */
    public static byte[] tiffBigEndian(String date) {
        return tiff(false, new byte[0], date, false, false, true);
    }

    /** A Canon CR2 layout: "CR", 2, 0 and a raw IFD offset at bytes 8..15; DateTimeOriginal in an Exif IFD. */
    public static byte[] cr2(String date) {
        return tiff(true, new Buf(true).s("CR").u8(2).u8(0).u32(0).toByteArray(), date, true, false, true);
    }

    /** A DNG: TIFF with DNGVersion (0xC612) = 1.4.0.0 in IFD0; DateTimeOriginal in an Exif IFD. */
    public static byte[] dng(String date) {
        return tiff(true, new byte[0], date, true, true, true);
    }

    /**
     * Writes a disk image to out: each file starts on a 512-byte sector boundary, the first at 0;
     * the rest of its last sector and then gapSectors sectors are junk (seeded random bytes 0x00
     * and 0x55, which start no signature and end every detector's walk). After the last file come
     * at least 4 junk sectors, as PdfDetector reads 2 KB ahead. Returns each file's offset.
     */
    public static long[] image(File out, int gapSectors, byte[]... files) {
        Random random = new Random(512);
        long[] offsets = new long[files.length];
        long pos = 0;
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 0; i < files.length; i++) {
                offsets[i] = pos;
                os.write(files[i]);
                pos += files[i].length;
                int sectors = i == files.length - 1 ? Math.max(gapSectors, 4) : gapSectors;
                byte[] junk = new byte[(int) ((512 - pos % 512) % 512) + 512 * sectors];
                for (int j = 0; j < junk.length; j++)
                    junk[j] = (byte) (random.nextBoolean() ? 0x55 : 0);
                os.write(junk);
                pos += junk.length;
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return offsets;
    }
}
