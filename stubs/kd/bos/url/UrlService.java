// Stand-in for the platform host's URL service: addresses under the request context's client path.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentPreviewUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/preview.do?path=" + path;
    }
}
