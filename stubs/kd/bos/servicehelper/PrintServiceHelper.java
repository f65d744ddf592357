// Stand-in for the platform host's print service (PDF merging).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.exception.KDBizException;

public class PrintServiceHelper {
    /** One PDF is returned as it is; merging several needs a PDF library, which this class path has not. */
    public static byte[] mergeMultiPdf(List<byte[]> pdfs) {
        if (pdfs.size() == 1) {
            return pdfs.get(0);
        }
        throw new KDBizException("merging " + pdfs.size() + " PDF files is not supported here");
    }
}
