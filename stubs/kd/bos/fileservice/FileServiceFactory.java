// Stand-in for the platform host's file service factory: the attachment service is a local folder (system property stub.files, default a temp folder).
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService(
            new File(System.getProperty("stub.files", System.getProperty("java.io.tmpdir") + "/stub-files")));

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    /** The local folder is the default storage. */
    public static boolean isDefaultAttachmentFileStorageClass() {
        return true;
    }
}
