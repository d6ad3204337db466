// Stands in for the PDFTron SDK (renderer not rebuilt): keeps a PDF's bytes and its pages (counted from
// its "/Type /Page" objects, sized by their /MediaBox), and writes them back.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDoc {
    public enum InsertBookmarkMode { NONE }

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    // decimal page labels starting at /St (e.g. a page file cut from an edition keeps its number)
    private static final Pattern LABEL_START = Pattern.compile("/PageLabels\\s*<<\\s*/Nums\\s*\\[\\s*0\\s*<<[^>]*/St\\s+(\\d+)");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]");
    // US Letter in points, for pages with no /MediaBox and for new pages
    private static final double[] LETTER = {0, 0, 612, 792};

    final List<Page> pages = new ArrayList<>();
    boolean modified;
    private final boolean mRepairedXRef;
    private final ReentrantLock mLock = new ReentrantLock();

    public PDFDoc() {
        mRepairedXRef = false;
    }

    public PDFDoc(String path) throws PDFNetException {
        this(read(path));
    }

    public PDFDoc(byte[] buf) throws PDFNetException {
        if (buf == null || !new String(buf, 0, Math.min(buf.length, 1024), StandardCharsets.ISO_8859_1).contains("%PDF-")) {
            throw new PDFNetException("PDFDoc", "not a PDF document");
        }
        String text = new String(buf, StandardCharsets.ISO_8859_1);
        mRepairedXRef = !text.contains("startxref");
        double[] docBox = mediaBox(text, 0, text.length(), LETTER);
        List<double[]> boxes = new ArrayList<>();
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            // the page object runs from its "obj" to its "endobj"; a box outside it is inherited
            int start = Math.max(0, text.lastIndexOf(" obj", m.start()));
            int end = text.indexOf("endobj", m.end());
            boxes.add(mediaBox(text, start, end < 0 ? text.length() : end, docBox));
        }
        Matcher labels = LABEL_START.matcher(text);
        int labelStart = labels.find() ? Integer.parseInt(labels.group(1)) : -1;
        for (double[] box : boxes) {
            Page page = new Page(this, box[2] - box[0], box[3] - box[1], buf, pages.size(), boxes.size());
            page.label = labelStart < 0 ? null : String.valueOf(labelStart + pages.size());
            pages.add(page);
        }
    }

    private static byte[] read(String path) throws PDFNetException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new PDFNetException("PDFDoc", e.toString());
        }
    }

    private static double[] mediaBox(String text, int start, int end, double[] fallback) {
        Matcher box = MEDIA_BOX.matcher(text).region(start, end);
        if (!box.find()) {
            return fallback;
        }
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) {
            b[i] = Double.parseDouble(box.group(i + 1));
        }
        return b;
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The page with this 1-based number, or null. */
    public Page getPage(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= pages.size() ? pages.get(pageNumber - 1) : null;
    }

    public PageIterator getPageIterator(int pageNumber) {
        return new PageIterator(getPage(pageNumber));
    }

    public void pageRemove(PageIterator it) {
        if (it.page != null && pages.remove(it.page)) {
            it.page.doc = null;
            modified = true;
        }
    }

    /** Adds a blank page at the end and returns it. */
    public Page pageCreate() {
        Page page = new Page(this, LETTER[2], LETTER[3], null, 0, 0);
        // Appended here at once, unlike PDFTron, whose pageCreate leaves the page out of the
        // document until pagePushBack or pageInsert adds it.
        pages.add(page);
        modified = true;
        return page;
    }

    /** Copies pages start..end (1-based) of src before page insertBefore (past the end: appended). */
    public void insertPages(int insertBefore, PDFDoc src, int start, int end, InsertBookmarkMode mode, Object monitor)
            throws PDFNetException {
        if (start < 1 || end > src.pages.size()) {
            throw new PDFNetException("insertPages", "pages " + start + "-" + end + " of " + src.pages.size());
        }
        int at = Math.max(0, Math.min(insertBefore - 1, pages.size()));
        for (int i = start; i <= end; i++) {
            pages.add(at++, new Page(this, src.pages.get(i - 1)));
            modified = true;
        }
    }

    public boolean initSecurityHandler() {
        return true; // no security handler is read from the bytes
    }

    public boolean initStdSecurityHandler(String password) {
        return true; // no security handler is read from the bytes
    }

    public boolean hasRepairedXRef() {
        return mRepairedXRef;
    }

    public boolean isModified() {
        return modified;
    }

    public void lock() {
        mLock.lock();
    }

    public boolean tryLock() {
        return mLock.tryLock();
    }

    public void unlock() throws PDFNetException {
        if (!mLock.isHeldByCurrentThread()) {
            throw new PDFNetException("unlock", "document is not locked");
        }
        mLock.unlock();
    }

    public void close() {
        for (Page page : pages) {
            page.doc = null;
        }
        pages.clear();
    }

    /**
     * Pages that are all of one file, in its order, are written as that file's bytes; other page sets
     * as a plain PDF of blank pages of the same sizes (annotations are not written: nothing renders them).
     */
    public void save(String path, SDFDoc.SaveMode mode, Object monitor) throws PDFNetException {
        try {
            // mode is ignored here, while PDFTron saves according to it.
            Files.write(new File(path).toPath(), toBytes());
            modified = false;
        } catch (IOException e) {
            throw new PDFNetException("save", e.toString());
        }
    }

    byte[] toBytes() {
        byte[] source = pages.isEmpty() ? null : pages.get(0).source;
        boolean whole = source != null && pages.size() == pages.get(0).sourcePages;
        for (int i = 0; whole && i < pages.size(); i++) {
            whole = pages.get(i).source == source && pages.get(i).sourceIndex == i;
        }
        if (whole) {
            return source;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        write(out, "%PDF-1.4\n");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 3) + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages.get(i).width + " "
                    + pages.get(i).height + "] >>\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        write(out, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
