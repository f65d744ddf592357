// Stand-in for the platform host's print service (PDF merging).
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

import kd.bos.exception.KDBizException;

public class PrintServiceHelper {
    /** One PDF is returned as it is; several are merged into one, their pages in list order. */
    public static byte[] mergeMultiPdf(List<byte[]> pdfs) {
        if (pdfs.size() == 1) {
            return pdfs.get(0);
        }
        PDFMergerUtility merger = new PDFMergerUtility();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merger.setDestinationStream(out);
        for (byte[] pdf : pdfs) {
            merger.addSource(new RandomAccessReadBuffer(pdf));
        }
        try {
            merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return out.toByteArray();
    }
}
