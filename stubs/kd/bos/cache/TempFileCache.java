// Stand-in for the platform host's temporary file cache: files kept in the local file folder, handed out as URLs.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    /** Keeps the stream's content under a new folder and returns the file's URL; the timeout is not enforced. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        File dir = new File(FileServiceFactory.getAttachmentFileService().getRoot(), "tempfile/" + UUID.randomUUID());
        File file = new File(dir, name);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDBizException("temp file " + name + ": " + e.getMessage());
        }
        return file.toURI().toString();
    }
}
