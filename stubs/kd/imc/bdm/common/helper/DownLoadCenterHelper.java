// Replacement for the sibling base-data module's DownLoadCenterHelper: invoice files fetched, zipped and kept in the download center.
package kd.imc.bdm.common.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A file to download is described by a map: "fileUrl" (an http(s) address, a file: URI or a path in the
 * attachment file service), "fileType" (OFD, PDF, xml, zip), "pdffileurl", "fileInvoiceNo" and
 * "fileOrderNo". Downloads of many files go to the download center ("bdm_download_center": name,
 * filecount, createtime, creator, status "0" running / "1" done / "2" failed, fileurl the zip's path in
 * the file service).
 */
public class DownLoadCenterHelper {
    private static final Log LOG = LogFactory.getLog(DownLoadCenterHelper.class);
    public static final String DOWNLOAD_CENTER = "bdm_download_center";
    public static final String STATUS_RUNNING = "0";
    public static final String STATUS_DONE = "1";
    public static final String STATUS_FAILED = "2";

    /** The content of the described file: its fileUrl, or pdffileurl for a PDF without fileUrl. */
    public static InputStream getDownloadPdfInputStream(Map<String, String> fileMap) throws IOException {
        String url = fileMap.get("fileUrl");
        if ((url == null || url.trim().isEmpty()) && "PDF".equalsIgnoreCase(fileMap.get("fileType"))) {
            url = fileMap.get("pdffileurl");
        }
        return getInputStream(url);
    }

    /**
     * The content at the address: an http(s) address is fetched, a file: URI read, anything else is a
     * path in the attachment file service; an address that gives nothing throws.
     */
    public static InputStream getInputStream(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new KDBizException("文件地址为空。");
        }
        String address = url.trim();
        if (address.startsWith("http://") || address.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() >= 400) {
                throw new KDBizException("文件下载失败：" + address + " " + connection.getResponseCode());
            }
            return connection.getInputStream();
        }
        if (address.startsWith("file:")) {
            return new FileInputStream(new File(URI.create(address)));
        }
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(address);
        if (in == null) {
            throw new KDBizException("文件不存在：" + address);
        }
        return in;
    }

    /** The name the file is downloaded under: the invoice number (else the order number) and the type, e.g. "12345678.pdf". */
    public static String warpDownloadFileName(Map<String, String> fileMap) {
        String name = fileMap.get("fileInvoiceNo");
        if (name == null || name.trim().isEmpty()) {
            name = fileMap.get("fileOrderNo");
        }
        String type = fileMap.get("fileType");
        return name + "." + (type == null || type.trim().isEmpty() ? "pdf" : type.trim().toLowerCase());
    }

    /** Notes a download of count files of the type (zip) in the log. */
    public static void addDownloadItem(int count, String type) {
        LOG.info(String.format("download: %d file(s) as %s", count, type));
    }

    /** A file name: the prefix, the current time (yyyyMMddHHmmss) and the suffix (".zip"). */
    public static String generateFileName(String prefix, String suffix) {
        return (prefix == null ? "" : prefix) + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + (suffix == null ? "" : suffix);
    }

    /** A temporary zip of the described files (each under its download name); null when a file cannot be read. */
    public static File createZipFile(String fileName, List<Map<String, String>> files) {
        File zip;
        try {
            zip = File.createTempFile("download", ".zip");
        } catch (IOException e) {
            LOG.error("cannot create zip for " + fileName, e);
            return null;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            Set<String> names = new HashSet<>();
            for (Map<String, String> file : files) {
                String name = warpDownloadFileName(file);
                for (int i = 1; !names.add(name); i++) {
                    name = i + "_" + warpDownloadFileName(file);
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = getDownloadPdfInputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("cannot zip " + fileName, e);
            if (!zip.delete()) {
                LOG.error("cannot delete " + zip);
            }
            return null;
        }
        return zip;
    }

    /** A new download-center job (status running) of count files, saved. */
    public static DynamicObject saveDownLoadCenter(IFormView view, String fileName, int count, Date createTime) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_CENTER);
        job.set("name", fileName);
        job.set("filecount", count);
        job.set("createtime", createTime);
        job.set("creator", RequestContext.get().getCurrUserId());
        job.set("status", STATUS_RUNNING);
        SaveServiceHelper.save(job);
        return job;
    }

    /**
     * Zips the described files into the file service ("downloadcenter/<job id>/<name>") and records the
     * path on the job (status done), or marks the job failed.
     */
    public static void uploadFileByUrls(DynamicObject job, List<Map<String, String>> files) {
        File zip = createZipFile(job.getString("name"), files);
        if (zip == null) {
            job.set("status", STATUS_FAILED);
            SaveServiceHelper.update(job);
            return;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String path = "downloadcenter/" + job.getPkValue() + "/" + job.getString("name");
        File target = new File(fileService.getRoot(), path);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(zip.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            job.set("fileurl", path);
            job.set("status", STATUS_DONE);
        } catch (IOException e) {
            LOG.error("cannot keep " + path, e);
            job.set("status", STATUS_FAILED);
        } finally {
            if (!zip.delete()) {
                LOG.error("cannot delete " + zip);
            }
        }
        SaveServiceHelper.update(job);
    }

    /** Tells the user the files are being prepared in the download center. */
    public static void showConfirmView(IFormView view) {
        view.showConfirm("文件较多，已转到下载中心处理，请稍后在“下载中心”下载。", MessageBoxOptions.OK, null);
    }

    /** The request of the device servers' PDF download for one order: [{fplsh: orderNo}]. */
    public static JSONArray getOrderNoJson(String orderNo) {
        JSONObject order = new JSONObject();
        order.put("fplsh", orderNo);
        JSONArray request = new JSONArray();
        request.add(order);
        return request;
    }
}
