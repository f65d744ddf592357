// Stand-in for the platform host's file service: files of a local folder, addressed by their path in it.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileService {
    private final File root;

    public FileService(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /** The file at this path, or null when there is none. */
    public InputStream getInputStream(String path) {
        File file = new File(root, path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
