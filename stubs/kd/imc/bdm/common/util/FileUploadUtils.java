// Replacement for the base-data module's file-upload utilities: files kept in the platform's attachment service (a local folder).
package kd.imc.bdm.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Paths are relative to the attachment service; the URL of an uploaded file is its path there, which
 * FileService.getInputStream reads back.
 */
public class FileUploadUtils {

    /** The folder for invoice files of this kind: "/imc/{dirName}/{yyyyMMdd}/" (ends with a slash). */
    public static String getInvoiceDir(String dirName) {
        return "/imc/" + dirName + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
    }

    /** Stores the bytes at this path (replacing a file there) and returns the file's URL; fileName names the file for logs. */
    public static String uploadBytes(String fileFullName, String fileName, byte[] bytes) {
        File file = file(fileFullName);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.write(file.toPath(), bytes == null ? new byte[0] : bytes);
        } catch (IOException e) {
            throw new IllegalStateException("upload of " + fileName + " failed: " + e.getMessage(), e);
        }
        return fileFullName;
    }

    /** Deletes the file at this path; a missing file is no error. */
    public static void delete(String fileFullName) {
        File file = file(fileFullName);
        if (file.isFile() && !file.delete()) {
            throw new IllegalStateException("delete of " + fileFullName + " failed");
        }
    }

    private static File file(String path) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        return new File(service.getRoot(), path);
    }
}
