/*
 * Lets a scheduler task dispatch itself as a realtime background job from a form or list view, and
 * later recover the request it was sent. The dispatch methods all call createJobInfoAndDispatch.
 * It fills a JobInfo and serializes the request to JSON. Above 1 MiB, it gzips and uploads the
 * JSON so the job params carry only a file URL under "request"; smaller requests go into params as
 * the object itself. getRequestByFileUrl reverses the large-request path by downloading and
 * gunzipping that file.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.common.utils.ZipUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply execute. The JobInfo names the runtime subclass as the task to run unless a
 * class name is passed in.
 */
public abstract class AbstractJobTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(AbstractJobTask.class);

    /**
     * 根据列表数据生成任务
     * @param listPlugin  列表界面
     * @param request 任务参数
     * @param description 任务描述
     */
    @Deprecated
    public void dispatchTask(AbstractListPlugin listPlugin, Object request, String description) {
        // Passes a null app id and a null class name, so the list view's app id and this object's
        // runtime class are used.
        createJobInfoAndDispatch(listPlugin,null, request, description, null);
    }

    /**
     * 根据表单数据生成任务
     * @param formPlugin 表单界面
     * @param request 任务参数
     * @param description 任务描述
     */
    @Deprecated
    public void formDispatchTask(AbstractFormPlugin formPlugin, Object request, String description, String taskName) {
        // taskName becomes the job's task class name, so it must name a task class; an empty value
        // falls back to this class.
        createJobInfoAndDispatch(formPlugin,null,request,description,taskName);
    }

    /**
     * 根据表单数据生成任务
     * @param formPlugin 表单界面
     * @param request 任务参数
     * @param description 任务描述
     */
    public void formDispatchTaskFromSim(AbstractFormPlugin formPlugin, Object request, String description, String taskName) {
        // Unlike the deprecated variants, this fixes the app id to "sim" instead of reading it
        // from the view.
        createJobInfoAndDispatch(formPlugin,"sim",request,description,taskName);
    }

    /**
     * 创建后台任务
     *
     * @param formPlugin
     * @param appId
     * @param request
     * @param description
     * @param taskClassName
     */
    private void createJobInfoAndDispatch(AbstractFormPlugin formPlugin, String appId , Object request, String description, String taskClassName){
        JobInfo jobInfo = new JobInfo();
        // Only a null or blank app id is replaced, and formPlugin must then have a view with a
        // show parameter.
        if (StringUtils.isBlank(appId)){
            appId=formPlugin.getView().getFormShowParameter().getAppId();
        }
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(description);
        // A fresh random id per call, so dispatching the same request twice creates two separate
        // jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        // The current user's id must be numeric, or Long.parseLong throws before anything is
        // dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        if (StringUtils.isEmpty(taskClassName)) {
            // getClass() yields the concrete subclass, so the scheduler runs the same task type
            // that dispatched it.
            jobInfo.setTaskClassname(this.getClass().getName());
        } else {
            jobInfo.setTaskClassname(taskClassName);
        }
        String requestStr = JSONObject.toJSONString(request);

        // Size is counted in bytes of the platform default charset. Since 1024 * 1024 = 1048576, a
        // 1048577-byte string is compressed but one of exactly 1048576 bytes is not.
        int requestSize = requestStr.getBytes().length;
        Map<String, Object> params = new HashMap<>();
        if (requestSize > 1024 * 1024) {   //任务请求参数大于1M压缩
            LOGGER.info("压缩前请求参数大小{}", requestSize);
            byte[] compressedRequest = ZipUtil.gzipStr(requestStr, StandardCharsets.UTF_8.name());
            LOGGER.info("压缩后请求参数大小{}", compressedRequest.length);
            // The current request's trace id makes the file name differ from one trace to another.
            String fileName = "compressedqequest_"+ RequestContext.get().getTraceId()+".jpg";
            String fileUrl = uploadRequestFile(fileName,compressedRequest);
            LOGGER.info("压缩后请求参数文件地址{}", fileUrl);
            // In this branch the params hold a String URL instead of the request object, so the
            // executing task has to check the type of "request" to know which form it got.
            params.put("request", fileUrl);
        } else {
            //参数存入params中
            params.put("request",request);
        }
        jobInfo.setParams(params);
        //创建JobFormInfo，指定当前任务和回调方法
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // The callback goes to formPlugin under the action id "dispatchTask", whichever public
        // method started the job.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "dispatchTask");
        formInfo.setCloseCallBack(closeCallBack);
        //是否可转为后台任务
        formInfo.setCanBackground(true);
        //后台任务超时时间
        formInfo.setTimeout(3600);
        //创建并启动任务
        JobForm.dispatch(formInfo, formPlugin.getView());
    }

    /**
     * 获取压缩后上传的请求参数文件内容并解压
     * @param fileUrl
     * @return
     */
    public static String getRequestByFileUrl(String fileUrl){
        InputStream inputStream = null;
        // Up to 5 attempts, each followed by a 3000 ms wait on a null stream, so about 15 s worst
        // case. An interrupt ends the retries and keeps the thread's interrupt flag set.
        for (int i = 0; i < 5; i++) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            inputStream = fileService.getInputStream(fileUrl);
            if (null != inputStream) {
                break;
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached when every attempt returned null or the wait was interrupted; the message gets
        // an empty detail.
        if (null == inputStream) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务执行异常%s",
                            "AbstractJobTask_0", "imc-sim-service" , new Object[]{}),
                    ""));
        }
        // The try-with-resources closes the stream on both success and failure. Read errors and
        // gunzip errors alike are logged and rethrown as KDBizException.
        try (InputStream is = inputStream) {
            byte[] bytes =  ByteStreams.toByteArray(is);
            String request = ZipUtil.gunzipStr(bytes, StandardCharsets.UTF_8.name());
            LOGGER.info("匹配蓝票参数：{}",request);
            return request;
        } catch (Exception e) {
            LOGGER.error("请求参数压缩后上传文件下载解压失败：",e);
            throw new KDBizException(String.format(ResManager.loadKDString("任务执行异常%s",
                    "AbstractJobTask_0", "imc-sim-service" , new Object[]{}),
                    e));
        }
    }

    /**
     * 上传文件
     * @param key
     * @param request
     * @return
     */
    private String uploadRequestFile(String key,byte[] request) {
        String fileName = key;
        // 上传文件完整路径
        String fileFullName = FileUploadUtils.getInvoiceDir("simeinvtemp") + fileName;
        try {
            // Any file already at that path is deleted first, but only when attachment storage is
            // not the default storage class.
            if ( !FileServiceFactory.isDefaultAttachmentFileStorageClass()) {
                // 删除文件
                FileUploadUtils.delete(fileFullName);
            }
            String fileUrl = FileUploadUtils.uploadBytes(fileFullName, fileName, request);
            FilePreviewHelper helper = new FilePreviewHelper();
            // The bytes, name and full path are also registered through FilePreviewHelper before
            // the URL is returned.
            helper.addTempFilePrivewRecord(fileName, fileFullName, request);
            return fileUrl;
        } catch (Exception e) {
            LOGGER.error("请求参数压缩后上传文件服务器失败：",e);
            throw new KDBizException(String.format(ResManager.loadKDString("任务执行异常%s",
                    "AbstractJobTask_0", "imc-sim-service" , new Object[]{}),
                    e));
        }
    }
}
