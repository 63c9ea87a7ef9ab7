package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieDBvo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.mservice.mserviceQuery.OcrMserviceHandler;
import kd.ai.cvp.mservice.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.mservice.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.PDFPageNumUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * @describe:增值能力对外订阅接口服务
 */
public class OcrServiceImpl implements OcrService {
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Comma-separated types that ocrImage accepts once the base64 payload has been decoded into a
     * local temp file; CommonUtil.validFileType checks the temp file against this list, so
     * anything else stops with 40002 before a license is reserved.
     */
    private static final String SUPPORTFILETYPES = "jpg,jpeg,png,pdf";
    private static final String APPID = "ai-cvp-mservice";
    /**
     * Page ceiling for PDFs processed page by page, read from the pdf_max_pagenum system property
     * as text (default 100) and parsed with Integer.parseInt at each check in
     * calculatePgNumAndType, so it must hold a decimal integer.
     */
    private static final String PDF_PAGENUM_MAX = System.getProperty("pdf_max_pagenum", "100");
    /**
     * Pages per split chunk in handleAllPdf, from the pdf_split_size system property (default 10)
     * and parsed once when the class loads; batchRequestAlgo also multiplies the chunk index by it
     * to seed page numbers, so chunk and numbering stay in step.
     */
    private static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));
    private static final String ERROR_TIPS = "系统异常，请联系管理员处理。";
    /**
     * Text the model is told to emit for a field it cannot find; buildCommonFields and
     * buildTableFields store it as empty text, and replaceNotFoundForTable swaps it for [] after
     * table-field keys before the JSON is parsed.
     */
    private static final String LLM_RESULT_NOT_FOUND="not found";

    /**
     * Localized generic failure text used when an algorithm helper receives empty input and when
     * getContractRedClauseAlter finishes with no result at all.
     */
    private static final String SYSTEM_ERROR_ALERT_MESSAGE = ResManager.loadKDString("请求失败，请联系管理员处理。",
            "OcrServiceImpl_004", APPID);

    /**
     * Distributed cache of the ai-cvp region, shared by every instance; it holds the partial
     * streamed model output per model task id, so chunks that arrive in separate callback calls
     * can be joined into one text.
     */
    private DistributeSessionlessCache cache;

    public OcrServiceImpl() {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
    }

    /**
     * Delegates with invoke type B, so the business object must name an entity known to metadata
     * (only type C skips that check), and the call is recorded in cvp_api_invoke_info unless the
     * template is one of the two table templates that return early.
     */
    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber,
            String imageData) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:"
                + templateNumber);
        return ocrImage(businessObject, templateNumber, imageData, "B");
    }

    /**
     * The file type argument is not used; ocrImage works out the type from the data-URI prefix and
     * from the decoded content.
     */
    @Override
    public String distinguishOcrImage(String businessObject, String templateNumber,
            String imageData, DistingushFileTypeEnum distingushFileTypeEnum) {
        return this.distinguishOcrImage(businessObject, templateNumber, imageData);
    }

    @Override
    public boolean checkCVPLicense() {
        return LicenseUtils.checkPureLicense();
    }

    /**
     * 变量提取：
     * @param wordJsonStr
     * @return
     */
    @Override
    public String extractVariablesSite(String wordJsonStr) {
        // Logs at most the first 199 characters of input longer than 200 characters, so a large
        // document does not fill the log; input of 200 characters or fewer is logged whole.
        logger.info("变量提取微服务接口，开始。入参：{}",StringUtils.isNotEmpty(wordJsonStr) && wordJsonStr.length()>200? wordJsonStr.substring(0,199):wordJsonStr);
        AlgoResultData resultData = null;
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        // A fresh id, not the context trace id, ties the license reservation, the trace header of
        // the algorithm call and the final ensureCallNumToAlgo confirmation together.
        String requestId= UUID.randomUUID().toString();
        try {
            //校验入参
            validInputParam(wordJsonStr);
            //校验许可
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1,
                    LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if(!licenseCheckFlag) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth(), new Object[0]);
            }
            //提取变量和位置
            resultData = requestAlgoResultForVariablesSite(wordJsonStr, requestId);
            //检验结果
            boolean licenseCallFlag = resultData.getErrorCode() == 0;
            // Confirms the reserved count on success or releases it otherwise, keyed by the same
            // requestId used for the reservation.
            LicenseUtils.ensureCallNumToAlgo(licenseCallFlag,requestId,SourceTypeEnum.INFOEXTRACT);
        }catch (KDBizException ke){
            logger.error("业务异常,请查看日志。",ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            resultData = new AlgoResultData(requestId,errorCode==null || StringUtils.isEmpty(errorCode.getCode())? 40000:Integer.parseInt(errorCode.getCode()) , message, null);
            LicenseUtils.ensureCallNumToAlgo(false,requestId,sourceTypeEnum);
        }catch (Exception e){
            logger.error("未知异常，请检查日志。",e);
            String message = ResManager.loadKDString(
                    String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()),
                    "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, 40000, message, null);
            LicenseUtils.ensureCallNumToAlgo(false,requestId,sourceTypeEnum);
        }
        // Success and handled failures alike come back as serialized JSON rather than as
        // exceptions, so callers inspect errorCode.
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 调用推理来提取变量位置
     * @param wordJsonStr
     * @param requestId
     * @return
     * @throws Exception
     */
    private AlgoResultData requestAlgoResultForVariablesSite(String wordJsonStr, String requestId)
            throws Exception {
        // The caller's JSON is forwarded unchanged as the request body; the fallback below returns
        // 40000 without any network call when the text is empty.
        if (StringUtils.isNotEmpty(wordJsonStr)) {
            // 获取算法结果
            StringEntity entity = new StringEntity(wordJsonStr, ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            long startReqTime = System.currentTimeMillis();
            // Posts to the keyword extraction endpoint, passing requestId as the trace id, and
            // times the call for the log line that follows.
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/keywords_extract",entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求变量位置提取接口用时:%s,结果为：%s", (endReqTime-startReqTime), resultStr));
            return analysisResp(resultStr);
        }
        return new AlgoResultData(requestId,40000, SYSTEM_ERROR_ALERT_MESSAGE);
    }

    /**
     * 解析请求结果
     * @param resultStr
     * @return
     */
    private AlgoResultData analysisResp(String resultStr) {
        // Returns only when the response parses, its errorCode is 0 and its data is non-null; data
        // is turned back into text and parsed again as a JSONArray so serialization emits an
        // array. A null parse, a non-zero code or null data all throw code 30011, whose message is
        // the service's own description whenever the response parsed, and the local default text
        // only when it did not.
        AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
        String errorMsg = ResManager.loadKDString("算法请求异常，请联系管理员查看。", "OcrServiceImpl_010", APPID);
        if (algoResultData!=null){
            int errorCode = algoResultData.getErrorCode();
            errorMsg = algoResultData.getDescription();
            if (errorCode==0){
                Object data = algoResultData.getData();
                if (data!=null){
                    // data.toString() must be JSON array text; object or scalar text makes
                    // parseArray throw, which the caller reports as a 40000 failure.
                    JSONArray arr = JSON.parseArray(data.toString());
                    algoResultData.setData(arr);
                    return algoResultData;
                }
            }
        }
        throw new KDBizException(new ErrorCode("30011",errorMsg));
    }

    /**
     * 校验入参是否正确
     * @param wordJsonStr
     */
    private void validInputParam(String wordJsonStr) {
        // Empty input gets the generic parameter error; input that cannot bind to VariableSiteVO
        // gets code 40002. The parsed object is discarded, so this is only a shape check and the
        // original text is what is sent on.
        if (StringUtils.isEmpty(wordJsonStr)){
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
        try{
            JSON.parseObject(wordJsonStr, VariableSiteVO.class);
        }catch (Exception e){
            logger.error("非json格式入参",e);
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数格式不正确，请检查后重试。", "OcrServiceImpl_003", APPID)));
        }
    }

    /**
     * 获取所有配置好抽取项，包括常用抽取字段和基于大模型抽取字段
     * @param planNumber
     * @return
     */
    @Override
    public String getAllTieFields(String planNumber) {
        logger.info("视觉识别微服务API调用-start params: planNumber:{}", planNumber);

        // A non-null result here means planNumber was empty, and that 40002 error is returned at
        // once without querying plans.
        AlgoResultData algoResultData = validAllTieFieldsParams(planNumber);
        if (algoResultData!=null)return SerializationUtils.toJsonString(algoResultData);

        List<String> planStrList = new ArrayList<>();
        // Comma-separated plan numbers are split and empty pieces dropped, so A,,B becomes [A, B],
        // and a lone comma becomes an empty list that skips the query and returns [].
        if (planNumber.contains(",")){
            planStrList.addAll(Arrays.stream(planNumber.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
        }else{
            planStrList.add(planNumber);
        }
        List<MserviceRetVO> retList = new ArrayList<>();

        if (!planStrList.isEmpty()){
            QFilter fnumberFilter = new QFilter("number", "in", planStrList);
            // Loads every plan whose number is in the list with the header flags and large-model
            // entry columns needed below; numbers that match no plan simply produce no entry.
            DynamicObject[] planObjColl = BusinessDataServiceHelper.load("cvp_ie_mouldplan", "id,number,name,commonextract,usellmextract,llmentryentity,llmentryentity.llmextractfield,llmentryentity.llmextractnum,llmentryentity.llmtabnum,llmentryentity.llmtabname", new QFilter[]{fnumberFilter});
            if (planObjColl!=null&&planObjColl.length>0){
                Arrays.stream(planObjColl).forEach(planObj->{
                    MserviceRetVO mserviceRetVO = new MserviceRetVO();
                    String curPlanNumber = planObj.getString("number");
                    String curPlanName = planObj.getString("name");
                    mserviceRetVO.setPlanNumber(curPlanNumber);
                    mserviceRetVO.setPlanName(curPlanName);
                    List<MserviceRetCoreVO> fields = new ArrayList<>();
                    // Within each plan entry, common fields are added before large-model fields,
                    // so consumers see them in that order.
                    addCommonExtractFields(planObj, fields);
                    addLLMExtractFields(planObj, fields);
                    mserviceRetVO.setFields(fields);
                    retList.add(mserviceRetVO);
                });
            }
        }
        return SerializationUtils.toJsonString(retList);
    }

    /**
     * Adds one entry per llmentryentity row when the plan's usellmextract flag is set; a row
     * counts as a table field only when both its table number and table name are non-empty, and
     * otherwise the table flag is the string false with no table name or number set.
     */
    private void addLLMExtractFields(DynamicObject planObj, List<MserviceRetCoreVO> fields) {
        if (planObj!=null){
            boolean usellmextract = planObj.getBoolean("usellmextract");
            if (usellmextract){
                DynamicObjectCollection entryentity = planObj.getDynamicObjectCollection("llmentryentity");
                entryentity.forEach(entry->{
                    MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
                    String extractfield = entry.getString("llmextractfield");
                    String extractnum = entry.getString("llmextractnum");
                    String tabnum = entry.getString("llmtabnum");
                    String tabname = entry.getString("llmtabname");
                    if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)){
                        mserviceRetCoreVO.setFisTableField("true");
                        mserviceRetCoreVO.setFtableName(tabname);
                        mserviceRetCoreVO.setFtableNumber(tabnum);
                    }else{
                        mserviceRetCoreVO.setFisTableField("false");
                    }
                    mserviceRetCoreVO.setFname(extractfield);
                    mserviceRetCoreVO.setFnumber(extractnum);
                    fields.add(mserviceRetCoreVO);
                });
            }
        }
    }

    /**
     * When the plan's commonextract flag is set, adds every cvp_ie_extract_common row with enable
     * 1 and status C, oldest first by createtime. The query carries no plan filter, so every plan
     * with the flag receives the same list; table classification uses the same both-non-empty rule
     * as the large-model fields.
     */
    private void addCommonExtractFields(DynamicObject planObj, List<MserviceRetCoreVO> fields) {
        if (planObj!=null){
            boolean commonextract = planObj.getBoolean("commonextract");
            if (commonextract){
                QFilter enableFilter = new QFilter("enable", "=","1");
                QFilter statusFilter = new QFilter("status", "=","C");
                DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common", "id,extractfield,extractnum,tabnum,tabname,createtime", new QFilter[]{enableFilter,statusFilter}, "createtime asc");
                if (objCol!=null && objCol.length>0){
                    for (DynamicObject obj:objCol){
                        String extractfield = obj.getString("extractfield");
                        String extractnum = obj.getString("extractnum");
                        String tabnum = obj.getString("tabnum");
                        String tabname = obj.getString("tabname");
                        MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
                        if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)){
                            mserviceRetCoreVO.setFisTableField("true");
                            mserviceRetCoreVO.setFtableName(tabname);
                            mserviceRetCoreVO.setFtableNumber(tabnum);
                        }else{
                            mserviceRetCoreVO.setFisTableField("false");
                        }
                        mserviceRetCoreVO.setFname(extractfield);
                        mserviceRetCoreVO.setFnumber(extractnum);
                        fields.add(mserviceRetCoreVO);
                    }
                }
            }
        }
    }

    /**
     * Returns a 40002 result under the request context's trace id for empty input and null
     * otherwise; callers treat null as valid. The message text is loaded from the ai-cvp-common
     * resource bundle.
     */
    private AlgoResultData validAllTieFieldsParams(String planNumber) {
        if (StringUtils.isEmpty(planNumber)) {
            String message = ResManager.loadKDString("必要参数为空，请检查后重试。","OcrServiceImpl_002",
                    "ai-cvp-common");
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }

    @Override
    public String getContractRedClauseAlter(String url, String terms) {
        AlgoResultData resultData = null;
        // One id shared by the license reservation, the trace header of the algorithm call and the
        // final count confirmation or release.
        String requestId = UUID.randomUUID().toString();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        try {
            //校验入参
            validParamForRedClause(url, terms);
            //转存为临时文件
            String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
            //校验文件类型
            CommonUtil.validFileTypeByCommonCache(tempPath, "docx");
            // terms must be a JSON array of RedClauseExtractVO; an empty array is a parameter
            // error, and text that is not a JSON array throws a non-business exception reported as
            // 40000.
            List<RedClauseExtractVO> redClauseExtractVOS = JSON.parseArray(terms, RedClauseExtractVO.class);
            if (redClauseExtractVOS.isEmpty()) {
                throw new KDBizException(OcrCommon.ResCode.get_param_error());
            }
            // The suffix is everything after the last dot of the URL, e.g. a/b/contract.v2.docx
            // gives docx; a URL with no dot yields the whole URL, which getWordContent then
            // rejects as unsupported.
            String suffixStr = url.substring(url.lastIndexOf(".") + 1);
            String docContent = getWordContent(tempPath, suffixStr);
            // The license is checked only after the document has been read, so an unreadable file
            // fails before any quota is reserved.
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(), requestId);
            if(!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode(String.valueOf(40004), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。","OcrServiceImpl_03",APPID)));
            }
            //调用算法接口进行红线条款变更比对
            resultData = getResultByAlgoAPI(docContent, redClauseExtractVOS, requestId);
            // Counts as a billed success only when the algorithm's own errorCode is 0; a parsed
            // error response releases the reservation.
            LicenseUtils.ensureCallNumToAlgo(resultData!=null && resultData.getErrorCode() == 0,requestId,SourceTypeEnum.INFOEXTRACT);
        }catch (KDBizException ke){
            logger.error("业务异常,请查看日志。",ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            resultData = new AlgoResultData(requestId,errorCode==null || StringUtils.isEmpty(errorCode.getCode())? 40000:Integer.parseInt(errorCode.getCode()) , message, null);
            LicenseUtils.ensureCallNumToAlgo(false,requestId,sourceTypeEnum);
        }catch (Exception e){
            logger.error("未知异常，请检查日志。",e);
            String message = ResManager.loadKDString(
                    String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()),
                    "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, 40000, message, null);
            LicenseUtils.ensureCallNumToAlgo(false,requestId,sourceTypeEnum);
        }
        // getResultByAlgoAPI can return null when the response body parses to nothing, so a
        // generic 40000 result is substituted to keep the output well formed.
        if (resultData==null){
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(40000);
            resultData.setData(null);
            resultData.setDescription(SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 任务查询API方法（文件保密拆分、近似文件检测共用）
     * @param handler 任务处理器
     * @param taskId AI平台生成的taskId
     * @return
     */
    private String queryTask(OcrMserviceHandler handler, String taskId) {
        // Shared by the TIE and TDA result queries: the response starts as success with code 0 and
        // is changed only if the handler throws. A business exception keeps its code and message,
        // falling back to 40000 and a localized text naming the handler; any other exception gives
        // 40000 with its own message or a default one.
        String handlerName = handler.getHandlerName();
        // Unlike the synchronous create paths, the response id here is the current request's trace
        // id.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(0);
        algoResultData.setDescription("请求成功。");
        try {
            Object resultObj = handler.queryTaskResult(taskId);
            algoResultData.setData(resultObj);
        } catch (KDBizException kde) {
            logger.error("请求{}业务异常",handlerName,kde);
            String code = "";
            String message = "";
            if (kde.getErrorCode()!=null){
                message = kde.getErrorCode().getMessage();
                code = kde.getErrorCode().getCode();
            }
            algoResultData.setErrorCode(StringUtils.isEmpty(code)?40000:Integer.parseInt(code));
            algoResultData.setDescription(StringUtils.isEmpty(message)?
                    ResManager.loadKDString(String.format("%s结果查询异常，请联系管理员处理。", handlerName),"OcrServiceImpl_011", APPID):message);
        } catch (Exception e) {
            logger.error("{}查询未知异常",handlerName,e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message)? "查询失败，请联系管理员处理。":message);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber) {
        return IeUtils.ieStartTaskForMservice(fileUrl, pageListStr, planNumber, "cvp_template", "1", "I");
    }

    @Override
    public String createTieTask(String url, String pageListStr, String planNumber,
            String businessObj, String billId) {
        // Java API entry that forwards the caller's business object and bill id with the flag H.
        return IeUtils.ieStartTaskForMservice(url, pageListStr, planNumber, businessObj, billId, "H");
    }

    @Override
    public String queryTieTaskResult(String taskId) {
        // A new query handler per call; all error mapping is done in queryTask.
        return queryTask(new TieMserviceQuery(), taskId);
    }

    @Override
    public String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber,
            String billId) {
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId);
    }

    @Override
    public String queryTdaTaskResult(String taskId) {
        return queryTask(new TdaMserviceQuery(), taskId);
    }

    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc ,String tableOutType){
        // Open-API entry with no caller task id and no callback; the status O is written to the
        // call record, and the null task id makes a fresh id come from the cvp_ctie_history
        // sequence.
        return complexDocExtract(null, fileUrl, extractTable, extractImageInDoc ,tableOutType ,null, "O");
    }

    /**
     * 视觉识别-文档版面提取
     * 需要满足以下条件才能发起请求：
     * 租户已购买智能视觉识别(含该版面解析提取的授权)，且可用流量大于0
     * <p>
     * 输入：
     *
     * @param bizTaskId         业务短id(对应源单id)
     * @param fileUrl           文件的附件地址
     * @param extractTable      是否提取表格内容
     * @param extractImageInDoc 是否提取文档中的图片内容
     * @param bizCallBackInfo   业务方回调信息
     * @return
     */
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo) {
        // Always asks for JSON table output and records the call with status N.
        return complexDocExtract(bizTaskId, fileUrl, extractTable, extractImageInDoc ,TableOutputTypeEnum.JSON.getType() ,bizCallBackInfo, "N");
    }

    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc ,String tableOutType,Map<String, String> bizCallBackInfo) {
        // Same as the five-argument form but lets the caller choose the table output type, which
        // getTableOutputType normalizes before it is stored.
        return complexDocExtract(bizTaskId, fileUrl, extractTable, extractImageInDoc ,tableOutType ,bizCallBackInfo, "N");
    }

    /**
     *
     * @param bizTaskId
     * @param fileUrl
     * @param extractTable
     * @param extractImageInDoc
     * @param bizCallBackInfo  业务方回调信息
     * @param status  调用方式，open api 为“O”，java api 为“N”，用于区分调用记录
     * @return
     */
    private String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc ,String tableOutType, Map<String, String> bizCallBackInfo, String status) {
        // Runs in two guarded phases. The first checks the URL, reads the bytes, counts pages and
        // parses bizTaskId without holding any license; the second reserves one license unit per
        // page, queues the upload, writes the history row and starts the result poller. Every
        // failure is logged in the call record with its status and returned as JSON, and only
        // failures in the second phase release the license count.
        String requestId = RequestContext.get().getRequestId();
        AlgoResultData resultData = new AlgoResultData();
        // Key under which the license is reserved; once the task id exists the two are associated
        // via setTaskIdAndTraceIdRelation, while failure handling below releases by the task id
        // string.
        String countKey= UUID.randomUUID().toString();
        // Stays -1 until reqAlgoAsyncForCreateTask returns.
        long taskId=-1;
        long beginAcceptTime= System.currentTimeMillis();
        byte[] bytes;
        String fileName;
        int pageNum=0;
        Long fileId= null;
        // Zero stands for no caller task id; reqAlgoAsyncForCreateTask then draws an id from the
        // cvp_ctie_history sequence.
        long bizTaskIdLong=0L;
        try {//校验参数

            //表格输出类型处理
            tableOutType = getTableOutputType(tableOutType, extractTable);

            Map<String,Object> map = validParamForComplexDocExtract(fileUrl);
            logger.info("文件名称:{}",map.get("fileName"));
            bytes = (byte[])map.get("bytes");
            fileName = (String) map.get("fileName");
            // Stores the bytes in temporary file storage and validates them against the listed
            // extensions and size and page limits, returning the page count and the stored file id
            // that is later sent to the algorithm.
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = getFilePageNum(bytes, fileName);
            if(algoPageNumAndFileIdVO!=null) {
                pageNum = algoPageNumAndFileIdVO.getPageNum();
                logger.info("页码数:{}",pageNum);
                fileId = algoPageNumAndFileIdVO.getFileId();
            }
            // A null validation result and a zero page count are both treated as a failed page
            // count and stop the request.
            if (pageNum==0) {
                throw new KDBizException(new ErrorCode("40002", "获取文件页码数异常，请联系管理员处理。"));
            }
            // bizTaskId must be a decimal long string such as 1234567890123; an empty value means
            // generate one, and text such as abc fails with 40002.
            try {
                if (StringUtils.isNotEmpty(bizTaskId)) {
                    bizTaskIdLong = Long.parseLong(bizTaskId);
                }
            }catch (NumberFormatException e){
                logger.error("输入非长整型任务id异常",e);
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("bizTaskId需要传主键类型字符串，请核实后再试。",
                        "OcrServiceImpl_211", APPID)));
            }
        }catch (KDBizException e){
            // Failures before licensing are recorded with zero pages and the elapsed time; the
            // call record keeps the exception's code, but the response code is always 40002
            // whatever code the exception carried.
            logger.error("业务异常",e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode())? "40002" :errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage())? ResManager.loadKDString("发生未知异常,请联系管理员处理。","OcrServiceImpl_210", APPID) :errorCode.getMessage();
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0,"cvp_ctie_history",System.currentTimeMillis()-beginAcceptTime, RequestContext.get(),"cvp_template",message);
            resultData.setErrorCode(40002);
            resultData.setRequestId(requestId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage())? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID) : e.getMessage());
            return JSON.toJSONString(resultData);
        }catch (Exception e) {
            logger.error("未知异常", e);
            OcrControlUtils.saveApiInfo(status, 40000, 0,"cvp_ctie_history",System.currentTimeMillis()-beginAcceptTime, RequestContext.get(),"cvp_template",e.getMessage());
            resultData.setErrorCode(40000);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        }
        //获取文件流
        try (InputStream inputStream = new ByteArrayInputStream(bytes)){
            //校验许可
            boolean licenseCheckFlag = LicenseUtils.checkLicense(pageNum, LicenseCountServiceNameEnum.COMPLEX_DOC_EXTRACT.getName(), countKey);
            if(!licenseCheckFlag) {
                throw new KDBizException(ResManager.loadKDString("许可校验不通过，请检查平台是否有【视觉识别服务】许可或可用流量是否大于0","OcrServiceImpl_207",APPID));
            }
            //请求算法
            taskId = reqAlgoAsyncForCreateTask(bizTaskIdLong, inputStream, fileName, pageNum, fileId , extractTable,extractImageInDoc);
            CtieDBvo ctieDBvo = new CtieDBvo();
            ctieDBvo.setTaskId(taskId);
            ctieDBvo.setCallbackInfo(bizCallBackInfo);
            ctieDBvo.setDocName(fileName);
            ctieDBvo.setDocPath(fileUrl);
            ctieDBvo.setStatus("running");
            ctieDBvo.setPageCount(pageNum);
            ctieDBvo.setExtractImageInDoc(extractImageInDoc);
            ctieDBvo.setExtractTable(extractTable);
            ctieDBvo.setTableOutputType(tableOutType);
            // The pool thread's failure handler finds the history row by its taskid field to mark
            // it error, so it can only do so once this save has run.
            record2Db(ctieDBvo,status, beginAcceptTime);
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId),countKey);
            //异步拉取结果
            CtiePullResultServiceNew.executeQuery(RequestContext.get());
            resultData.setData(taskId);
            resultData.setRequestId(RequestContext.get().getTraceId());
            resultData.setDescription("ok");
            resultData.setErrorCode(0);
            return JSON.toJSONString(resultData);
        }catch (KDBizException e){
            // Second-phase business errors release the license count by task id (still -1 if the
            // failure came before the upload was queued), record the call and answer 40002.
            logger.error("业务异常",e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode())? "40002" :errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage())? ResManager.loadKDString("发生未知异常,请联系管理员处理。","OcrServiceImpl_210", APPID) :errorCode.getMessage();
            LicenseUtils.ensureCallNumToAlgoAsync(false , String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            OcrControlUtils.saveApiInfo(status, Integer.parseInt(code), 0,"cvp_ctie_history",System.currentTimeMillis()-beginAcceptTime, RequestContext.get(),"cvp_template",message);
            resultData.setErrorCode(40002);
            resultData.setRequestId(requestId);
            resultData.setDescription(StringUtils.isEmpty(e.getMessage())? ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID) : e.getMessage());
            return JSON.toJSONString(resultData);
        }catch (Exception e) {
            logger.error("未知异常", e);
            LicenseUtils.ensureCallNumToAlgoAsync(false , String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
            OcrControlUtils.saveApiInfo(status, 40000, 0,"cvp_ctie_history",System.currentTimeMillis()-beginAcceptTime, RequestContext.get(),"cvp_template",e.getMessage());
            resultData.setErrorCode(40000);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205", APPID));
            return JSON.toJSONString(resultData);
        }

    }

    /**
     * 表格输出类型处理；
     * 默认json
     * @param tableOutType
     * @param extractTable
     * @return
     */
    private String getTableOutputType(String tableOutType, boolean extractTable) {
        // With table extraction on, the requested type is normalized by TableOutputTypeEnum; with
        // it off, the stored type is JSON whatever the caller passed.
        if (extractTable) {
            tableOutType = TableOutputTypeEnum.getOutputType(tableOutType);
        } else {
            tableOutType = TableOutputTypeEnum.JSON.getType();
        }
        logger.info("table output type:{}",tableOutType);
        return tableOutType;
    }


    /**
     * 请求算法
     * @param bizTaskId
     * @param inputStream
     * @param fileName
     * @param pageNum
     * @param fileId
     * @param extractTable
     * @param extractImageInDoc
     * @return
     *
     */
    private long reqAlgoAsyncForCreateTask(long bizTaskId, InputStream inputStream, String fileName, int pageNum, Long fileId, boolean extractTable, boolean extractImageInDoc) {
        // A caller id of 0 gets a fresh id from the cvp_ctie_history sequence; any other caller id
        // is used as the task id itself.
        Long taskId = 0L == bizTaskId ? DB.genLongId("cvp_ctie_history") : bizTaskId;
        //异步发送请求算法
        ThreadUtils.get().execute( () -> {
            try {
                // Requests every page from 1 to pageNum with business config A and returns the
                // algorithm's own id, which this lambda discards.
                doReqAlgo(taskId+"", "A", inputStream, fileName, getExtractPageNum(pageNum), fileId, extractTable,extractImageInDoc);
            } catch (Throwable e) {
                QFilter qFilter = new QFilter("taskid", "=",taskId);
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history",new QFilter[]{qFilter});
                if (taskObj!=null){
                    taskObj.set("extractstatus","error");
                    taskObj.set("progressinfo","创建任务失败");
                    SaveServiceHelper.update(new DynamicObject[]{taskObj});
                }
            }
        });
        return taskId;
    }

    /**
     * 保存任务
     * @param vo
     * @param status
     * @param startTime
     */
    private void record2Db(CtieDBvo vo, String status,long startTime) {
        // Creates one cvp_ctie_history row with a new primary id and a bill number from the
        // entity's code rule; the row id differs from taskId, and lookups elsewhere go through the
        // taskid field.
        long taskId = vo.getTaskId();
        String taskStatus = vo.getStatus();
        Map<String, String> callbackInfo = vo.getCallbackInfo();
        String docName = vo.getDocName();
        String docPath = vo.getDocPath();
        DynamicObject ctieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");

        ctieHistoryObj.set("id",DB.genLongId("cvp_ctie_history"));
        // The id is set before the code rule is resolved, and the number is generated against this
        // populated object.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ctieHistoryObj.getDataEntityType().getName(), ctieHistoryObj, null);
        ctieHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ctieHistoryObj));

        ctieHistoryObj.set("billstatus","A");
        ctieHistoryObj.set("taskId",taskId);
        ctieHistoryObj.set("docname",docName);
        ctieHistoryObj.set("docpath",docPath);
        // Callback info is stored as JSON text; a null map is written as the text null.
        ctieHistoryObj.set("callback",JSON.toJSONString(callbackInfo));
        ctieHistoryObj.set("extractstatus",taskStatus);
        ctieHistoryObj.set("createtime",startTime);
        ctieHistoryObj.set("creator",RequestContext.get().getCurrUserId());
        ctieHistoryObj.set("pagecount",vo.getPageCount());
        ctieHistoryObj.set("extracttable",vo.getExtractTable());
        ctieHistoryObj.set("extractimageindoc",vo.getExtractImageInDoc());
        ctieHistoryObj.set("tableoutputtype",vo.getTableOutputType());
        // Initial progress reads as file transfer in progress until the poller or the upload
        // failure handler overwrites it.
        ctieHistoryObj.set("progressinfo", ResManager.loadKDString("文件传输中...", "OcrServiceImpl_110", APPID));

        SaveServiceHelper.save(new DynamicObject[]{ctieHistoryObj});
        logger.info("调用方式：{}",status);
        //保存调用记录
        OcrControlUtils.saveApiInfo(status, 0, 0,"cvp_ctie_history",0L, RequestContext.get(),"cvp_template",taskId);
    }

    /**
     * 获取提取页码数
     * @param pageNum
     * @return
     */
    private List<Integer> getExtractPageNum(int pageNum) {
        // Builds the 1-based page list [1..pageNum], e.g. 3 gives [1, 2, 3] and 0 gives an empty
        // list.
        List<Integer> pages = new ArrayList<>(pageNum);

        for(int i=0;i<pageNum;i++){
            pages.add(i+1);
        }
        return pages;
    }


    /**
     * 获取文件页码数
     * @param bytes
     * @param fileName
     * @return
     * @throws Exception
     */
    private AlgoPageNumAndFileIdVO getFilePageNum(byte[] bytes, String fileName) throws Exception {
        // The temp id returned here is what fileValid inspects, and its result also carries the
        // stored file id.
        String tempFileId = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, fileName, bytes);
        return CommonUtil.fileValid(tempFileId, fileName, null, "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps", 52428800L, 500);
    }

    //参数校验提前
    private Map<String,Object> validParamForComplexDocExtract (String fileUrl) {
        // Accepts either an attachment-service path or a temp-file-cache key and returns the file
        // bytes and a file name in a map under the keys bytes and fileName.
        if(StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(new ErrorCode("40002",ResManager.loadKDString("必要参数不存在，请检查后重试。","OcrServiceImpl_202",APPID)));
        }
        Map<String,Object> map = new HashMap<>();
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Attachment storage is checked first; the temp cache is asked only when no attachment
        // exists at that path.
        boolean attaExist = service.exists(fileUrl);
        boolean tempExist = false;
        try {
            if(!attaExist) {
                tempExist = tempFileCache.exists(fileUrl);
            }
        } catch (KDException e) {
            //下载失败或文件不存在时只记录告警
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                logger.warn("传递的文件url无法校验通过临时文件", e);
            } else {
                throw new KDBizException(new ErrorCode("40002",ResManager.loadKDString("校验文件异常，请联系管理员处理。","OcrServiceImpl_203",APPID)));
            }
        } catch (Exception ke){
            throw new KDBizException(new ErrorCode("40002",ResManager.loadKDString("校验文件异常，请联系管理员处理。","OcrServiceImpl_203",APPID)));
        }
        byte[] bytes;
        String fileName;
        InputStream inputStream = null;
        try {
            if (attaExist || tempExist) {
                if (attaExist) {
                    // For attachments the name is the last segment of the real storage path, e.g.
                    // /a/b/report.pdf gives report.pdf.
                    String realPath = service.getFileServiceExt().getRealPath(fileUrl);
                    logger.info("realPath:{}", realPath);
                    fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                    inputStream = service.getInputStream(realPath);
                    bytes= StreamHandleUtils.copyStream(inputStream);
                }else{
                    // Temp-cache entries carry no name, so the type is sniffed from the bytes and
                    // a name of 32 hex characters from a dashless UUID plus that type as extension
                    // is built.
                    inputStream = tempFileCache.getInputStream(fileUrl);
                    bytes=StreamHandleUtils.copyStream(inputStream);
                    String fileType ;
                    try{
                        fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                        logger.info("文件类型结果：{}",fileType);
                    }catch (IOException e){
                        throw new KDBizException(new ErrorCode("40002",ResManager.loadKDString("文件不存在，请联系管理员。","OcrServiceImpl_206",APPID)));
                    }
                    if (StringUtils.isEmpty(fileType)){
                        throw new KDBizException(new ErrorCode("40002",ResManager.loadKDString("文件类型获取失败，请联系管理员处理。","OcrServiceImpl_207",APPID)));
                    }
                    fileName = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                }
            } else {
                throw new KDBizException(new ErrorCode("40002",ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。","OcrServiceImpl_204",APPID)));
            }
        } finally {
            // The source stream is closed on every path once its bytes have been copied or the
            // lookup has failed.
            StreamHandleUtils.closeResource(inputStream);
        }
        map.put("bytes",bytes);
        map.put("fileName",fileName);
        return map;
    }

    /**
     * 调用算法，拿到taskId
     * @param taskId
     * @param businessConfig
     * @param in
     * @param fileName
     * @param pageList
     * @param fileId
     * @param extractTable
     * @param extractImageInDoc
     * @return
     */
    private long doReqAlgo(String taskId, String businessConfig, InputStream in, String fileName, List<Integer> pageList, Long fileId, boolean extractTable, boolean extractImageInDoc) {
        // Sends a multipart create-task request and returns the algorithm's taskId; tenant code
        // and name are read from the current RequestContext of the thread that runs it.
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
        multipartEntityBuilder.addTextBody("sourceType", "cvp");
        multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
        multipartEntityBuilder.addTextBody("tenantName", tenantName);
        multipartEntityBuilder.addTextBody("extractTable", String.valueOf(extractTable));
        multipartEntityBuilder.addTextBody("extractImageInDoc", String.valueOf(extractImageInDoc));
        // fileId is sent only when non-null and non-zero; otherwise the field is an empty string.
        multipartEntityBuilder.addTextBody("fileId" ,fileId!=null&&fileId!=0L ? fileId+"":"");
        logger.info("源文件传递文件流...");
        multipartEntityBuilder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA, fileName);
        // Pages are sorted and comma-joined, e.g. [3, 1, 2] is sent as 1,2,3.
        String pageNums = pageList.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
        multipartEntityBuilder.addTextBody("targetPageNums", pageNums);
        // An empty task id is sent as 0.
        multipartEntityBuilder.addTextBody("taskId", StringUtils.isEmpty(taskId)?"0":taskId);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("创建复杂文档提取");
        String resultStr;
        try {
            // Transport errors become a business error with a localized algorithm-request message.
            resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", httpEntity);
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("请求算法异常，请联系管理员处理。","OcrserviceImpl_200",APPID));
        }
        logger.info(String.format("CTIE 创建任务完成,请求返回结果：%s",resultStr));
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // Success requires errorCode 0; data is parsed from its text form as a JSON object and its
        // taskId returned. Any other outcome, including an unparsable response, throws code
        // 402001.
        if (resultData != null && resultData.getErrorCode() == 0){
            JSONObject jsonObject = JSON.parseObject(resultData.getData().toString());
            return jsonObject.getLong("taskId");
        }
        throw new KDBizException(new ErrorCode("402001",ResManager.loadKDString("创建任务失败，请联系管理员处理。","OcrServiceImpl_210",APPID)));
    }


    /**
     * 复杂文档提取结果查询
     *
     * @param taskId
     */
    @Override
    public String queryComplexDocExtractInfo(String taskId) {

        // Each query also triggers the background result poller, creating a request context if the
        // thread has none.
        CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());

        AlgoResultData algoResultData =  new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();

        // An empty task id answers 40002 without touching the database.
        if(StringUtils.isEmpty(taskId)){
            algoResultData.setErrorCode(40002);
            algoResultData.setDescription(ResManager.loadKDString("任务不存在","OcrServiceImpl_201",APPID));
            algoResultData.setRequestId(traceId);
            return JSON.toJSONString(algoResultData);
        }

        try{
            CtieResultVO ctieResultVO= doQueryCtieResult(taskId);
            algoResultData.setData(ctieResultVO);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("ok");
            algoResultData.setErrorCode(0);
        }catch (KDException kde){
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            String code = errorCode.getCode();
            String message = errorCode.getMessage();

            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("fail "+message);
            algoResultData.setErrorCode(Integer.parseInt(code));
        } catch (Exception e) {
            logger.error("查询失败",e);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription( ResManager.loadKDString("fail 未知的异常，请联系管理员处理。",
                    "OcrServiceImpl_102", APPID));
            algoResultData.setErrorCode(40000);
        }
        return JSON.toJSONString(algoResultData);
    }

    @Override
    public void llmStreamResponseHandler(List<Map<String,String>> data) {
        // Callback for streamed large-model output; only the first map in the list is read. A
        // running chunk whose result is not exactly data: [DONE] is parsed and appended to the
        // cached text for its model task id. A success status hands the accumulated text to
        // doAfterHandler, clears the cache and confirms the license for non-test runs; that
        // chunk's own result is not appended. Any other status fails the task, and every failure
        // marks whichever history rows were loaded as error.
        logger.info("开始回调,回调结果：{}",JSON.toJSONString(data));
        DynamicObject historyObj=null;
        DynamicObject llmHistoryObj = null;
        String ieTaskId = null;
        try {
            if (data != null) {
                // An empty list throws here and is only logged, since no history row has been
                // loaded yet.
                Map<String, String> map = data.get(0);
                String taskId = map.get("id");
                String status = map.get("status");
                String result = map.get("result");
                String errorCode = map.get("errorCode");
                String stream = map.get("stream");
                String message = map.get("message");
                String streamSeqNo = map.get("streamSeqNo");

                // The model task id locates the cvp_ie_llm_history row, whose iehistory field
                // holds the primary key of the owning cvp_ie_history row.
                QFilter qFilter = new QFilter("llmtaskid", "=", taskId);
                llmHistoryObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmresult_tag,layoutdata_tag,pageinfo_tag,requesttask,ieplan,firstextract,extractstatus,iehistory,llmtaskid,modifytime", new QFilter[]{qFilter});
                if (llmHistoryObj==null){
                    throw new KDBizException("回调的大模型提取任务不存在，请检查。任务id:"+taskId);
                }
                String iehistory = llmHistoryObj.getString("iehistory");
                historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory), "cvp_ie_history");
                ieTaskId = historyObj.getString("taskid");
                // Chunks are processed only when errorCode is exactly 0; a null or empty status is
                // then ignored without any change.
                if (StringUtils.isNotEmpty(errorCode) && "0".equals(errorCode)){
                    //开始处理回调，逻辑：拿到结果，先放进缓存中，然后判断是否结束，结束再拿出来
                    if (StringUtils.isNotEmpty(status)) {
                        // Starts from the cached text so far, or the empty string when nothing is
                        // cached for this task.
                        StringBuilder sb = new StringBuilder(getLLMResult(taskId));
                        if (!"data: [DONE]".equals(result) && "running".equals(status)) {
                            if (StringUtils.isNotEmpty(result)) {
                                //解析流式返回的内容并拼接
                                sb.append(getResult(result));
                                setLLMResult(taskId,sb.toString());
                            }
                        }else{
                            if("success".equals(status)){
                                // Processing runs before the cache is cleared, so if
                                // doAfterHandler throws, the joined text stays cached under its
                                // key.
                                doAfterHandler(sb.toString(),llmHistoryObj,historyObj);
                                removeLLMResult(taskId);
                                boolean istest = historyObj.getBoolean("isTest");
                                //许可处理
                                if(!istest) {
                                    LicenseUtils.ensureCallNumToAlgoAsync(true, ieTaskId, SourceTypeEnum.INFOEXTRACT);
                                }
                            }else{
                                logger.error("未知异常，任务id:{}",taskId);
                                throw new KDBizException("未知回调信息,请检查。");
                            }

                        }
                    }
                }else{
                    logger.info("请求aicc返回异常，errorcode:{},message:{}",errorCode,message);
                    // Only aicc.100007 with a connection-reset or read-timeout message leads to
                    // resubmission; any other code is rethrown and marks the task error.
                    if (errorCode.equals("aicc.100007") && (message.contains("Connection reset")|| message.contains("Read timed out"))){
                        //连接重置或读超时时，重新构建提取任务
                        reRequestForLLM(llmHistoryObj);
                    }else{
                        throw new KDBizException(new ErrorCode(errorCode,message));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("回调结果失败,data信息：{}",JSON.toJSONString(data),e);
            // The license is released only for non-test runs whose task id is known.
            if (historyObj!=null) {
                if (!historyObj.getBoolean("istest") && StringUtils.isNotEmpty(ieTaskId)) {
                    LicenseUtils.ensureCallNumToAlgoAsync(false, ieTaskId, SourceTypeEnum.INFOEXTRACT);
                }
                historyObj.set("extractstatus","error");
                String message = e.getMessage();
                // Progress text is capped at 200 characters, e.g. a 350-character message keeps
                // its first 200.
                message = StringUtils.isNotEmpty(message) && message.length()>200?message.substring(0,200):message;
                historyObj.set("progressinfo",StringUtils.isEmpty(message)?ResManager.loadKDString("回调结果处理异常，请联系管理员检查问题。","OcrserviceImpl_301",APPID):message);
                SaveServiceHelper.update(new DynamicObject[]{historyObj});
            }
            if (llmHistoryObj!=null) {
                llmHistoryObj.set("extractstatus","error");
                SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
            }
        }
    }

    /**
     * aicc 回调超时或连接重置时，重新提交请求
     * @param llmHistoryObj
     */
    private void reRequestForLLM(DynamicObject llmHistoryObj) {
        // Resubmits the same document after a transient aicc failure by creating a new model task
        // and a new cvp_ie_llm_history row that inherits the layout and page data. It first counts
        // this extraction's llm history rows whose requesttask is false and throws the
        // repeat-limit error at two or more.
        String iehistory = llmHistoryObj.getString("iehistory");
        DynamicObject historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory), "cvp_ie_history");
        //做次数校验，2次以上给出提示
        QFilter qFilter = new QFilter("iehistory","=",iehistory);
        QFilter repealFilter = new QFilter("requesttask","=",false);
        DynamicObject[] llmHisObjList = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,extractstatus,requesttask", new QFilter[]{qFilter,repealFilter});
        if(llmHisObjList!=null && llmHisObjList.length>=2){
            throw new KDBizException(OcrCommon.ResCode.repeal_times_out());
        }
        Map<String, String> varParams = new HashMap<>();
        DynamicObject iemould = llmHistoryObj.getDynamicObject("ieplan");
        Object pkValue = iemould.getPkValue();
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan", "id,number,docdescrip,llmentryentity,llmentryentity.llmtabnum,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput");
        // Prompt inputs are rebuilt from the stored document text and the plan's description and
        // field definitions, so the new task asks for every model field again, not only the
        // missing ones.
        varParams.put("docWord",historyObj.getString("docstr_tag"));
        varParams.put("docDescription",planObj.getString("docdescrip"));
        varParams.put("fieldParam",CommonUtil.getFieldParam(planObj));
        logger.info("aicc回调http超时或重置，重新创建新任务提取。");
        String taskId = CommonUtil.createLLMTask(varParams);
        //创建新的大模型提取记录，沿用原记录的版面数据
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("layoutdata_tag",llmHistoryObj.getString("layoutdata_tag"));
        ieLLMhistoryObj.set("pageinfo_tag",llmHistoryObj.getString("pageinfo_tag"));
        ieLLMhistoryObj.set("ieplan",pkValue);
        ieLLMhistoryObj.set("llmtaskid",taskId);
        ieLLMhistoryObj.set("iehistory",iehistory);
        ieLLMhistoryObj.set("id",DB.genLongId("cvp_ie_llm_history"));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno",CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime",new Date());
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus","running");
        // The new row is flagged as a first extraction, so its callback runs the missing-field
        // check and builds table results again.
        ieLLMhistoryObj.set("firstextract",true);
        ieLLMhistoryObj.set("requesttask",true);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
        //原记录标记为已重新提交
        llmHistoryObj.set("requesttask",false);
        SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
        // Pointing the ie history at the new model task id makes it follow the resubmitted task.
        historyObj.set("llmtaskid",taskId);
        SaveServiceHelper.update(new DynamicObject[]{historyObj});
    }

    /**
     * Parses one event chunk of the form data: followed by JSON and returns
     * choices[0].delta.content, or the empty string when content is absent. A chunk without the
     * data: prefix, or whose finish_reason is set to anything other than stop, throws 405001.
     * Example: data: {"choices":[{"delta":{"content":"abc"},"finish_reason":null}]} yields abc.
     */
    private String getResult(String result) {
        if (result.startsWith("data:")){
            String dataStr = result.substring(result.indexOf("data:")+5);
            JSONObject jsonObject = JSON.parseObject(dataStr);
            JSONArray choices = jsonObject.getJSONArray("choices");
            Object finishReason = ((JSONObject) choices.get(0)).get("finish_reason");
            if(finishReason==null || "stop".equals(finishReason)) {
                Object o = ((JSONObject) ((JSONObject) choices.get(0)).get("delta")).get("content");
                return o != null ? o.toString() : "";
            }
        }
        throw new KDBizException(new ErrorCode("405001","大模型返回结果异常，请检查ai能力中心调用结果。"));

    }

    /**
     * 回调之后的相关处理
     * @param result
     * @return
     */
    private void doAfterHandler(String result,DynamicObject llmHistoryObj,DynamicObject ieHistory) {
        // Turns the joined model text into an IeLLMExtractResultVO saved on the llm history row
        // and advances the ie history status. A first extraction may start a second task for
        // missing plain fields and builds table results; a later extraction merges its plain
        // fields into the first pass's stored result and reuses its tables.
        logger.info("结果：{}",result);
        JSONObject jsonResult = beforeParse(result);
        DynamicObject ieplan = llmHistoryObj.getDynamicObject("ieplan");
        DynamicObject iePlanObj = BusinessDataServiceHelper.loadSingle(ieplan.getPkValue(), "cvp_ie_mouldplan", "id,number,businessconfig,usellmextract,llmentryentity,llmentryentity.llmtabnum,llmentryentity.seq,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput");
        if (iePlanObj!=null) {
            DynamicObjectCollection llmObjCol = iePlanObj.getDynamicObjectCollection("llmentryentity");

            boolean firstextract = llmHistoryObj.getBoolean("firstextract");
            logger.info("是否第一次提取：{}",firstextract);
            if(llmObjCol!=null && !llmObjCol.isEmpty()) {
                String newLLMTaskId = null;
                //非表格提取字段
                List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                //表格字段提取
                List<DynamicObject> llmTableFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
                //判断是否需要再次提取
                if(firstextract) {
                    logger.info("第一次大模型提取，检查是否需要再次提取");
                    // Returns a new task id only when some plain field name is absent from the
                    // output; it throws when the plain-field object itself is missing.
                    newLLMTaskId = needReExtractLLM(llmCommonFieldsList, jsonResult, ieHistory);
                    logger.info("二次提取任务id:{}",newLLMTaskId);
                }
                //非表格字段结果拼接
                if (!llmCommonFieldsList.isEmpty()){
                    // On a first pass every plain field gets an entry, empty when the model left
                    // it out; later passes keep only fields the model returned.
                    Map<String, List<GeneralIEResult.Dict>> llmTieInfo = buildCommonFields(llmCommonFieldsList, jsonResult, firstextract);
                    if (!llmTieInfo.isEmpty()) {
                        ieLLMExtractResultVO.setLlmInfo(llmTieInfo);
                    }
                }
                //表格字段提取
                //如果不是第一次提取，那么就直接把 firstextract的那个llm_history中的llmresult_tag拿出来，然后合并后再存进本次提取的结果中
                if(!firstextract){
                    // Later pass: merges with the first pass result found among this extraction's
                    // llm history rows and takes its table results, so tables are not rebuilt from
                    // this response.
                    addAllLLMResult(ieLLMExtractResultVO,ieHistory.getPkValue().toString());
                }else{
                    if (!llmTableFieldsList.isEmpty()) {
                        //按 llmtabname 分组构建表格结果
                        Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTieTableInfo = buildTableFields(llmTableFieldsList, jsonResult);
                        if (llmTieTableInfo!=null){
                            logger.info("获取到的结果：{}",JSON.toJSONString(llmTieTableInfo));
                        }
                        ieLLMExtractResultVO.setLlmTableInfo(llmTieTableInfo);
                    }
                }

                //保存到llm_history，有二次提取任务时记录新任务id，否则更新ie_history的状态
                llmHistoryObj.set("llmresult_tag",JSON.toJSONString(ieLLMExtractResultVO));
                llmHistoryObj.set("extractstatus","success");
                llmHistoryObj.set("modifytime",new Date());
                SaveServiceHelper.update(llmHistoryObj);
                // While a second task is pending only the model task id moves forward; the final
                // status is written by that task's callback.
                if (StringUtils.isNotEmpty(newLLMTaskId)){
                    logger.info("更新二次提取任务id");
                    //已创建二次提取任务，更新
                    ieHistory.set("llmtaskid",newLLMTaskId);
                }else{
                    logger.info("更新最后结果");
                    ieHistory.set("llmtaskid",llmHistoryObj.getString("llmtaskid"));
                    //查询最终状态
                    DynamicObject lastIeHistory = BusinessDataServiceHelper.loadSingle(ieHistory.getPkValue(), "cvp_ie_history");
                    String extractStatus = lastIeHistory.getString("extractstatus");
                    //阻断终态的更新,终态：失败，成功，撤销
                    if (Arrays.asList("success","error","cancel").contains(extractStatus)) {

                    }else{
                        // extract_suc from the layout extraction together with this model result
                        // completes the task as success; otherwise llm_suc records that the model
                        // part has finished.
                        boolean ieResult = "extract_suc".equals(extractStatus);
                        if (ieResult) {
                            ieHistory.set("extractstatus", "success");
                            ieHistory.set("progressinfo",
                                    ResManager.loadKDString("提取完成", "OcrServiceImpl_010", "ai-cvp-common"));
                        } else {
                            ieHistory.set("extractstatus", "llm_suc");
                            ieHistory.set("progressinfo",
                                    ResManager.loadKDString("大模型提取完成", "OcrServiceImpl_011", "ai-cvp-common"));
                        }
                    }
                    logger.info("任务提取状态:{}",ieHistory.getString("extractstatus"));
                }
                SaveServiceHelper.update(new DynamicObject[]{ieHistory});
            }
        }
    }

    /**
     * 处理结果前置：截取首个{到最后一个}之间的json内容
     * @param result
     * @return
     */
    private JSONObject beforeParse(String result) {
        // Trims the model text to the span from the first { to the last }, e.g. a reply wrapped as
        // ```json {"a":1} ``` becomes {"a":1}. Parse errors get the wrong-structure message; every
        // other failure, including empty input and text with no brace, gets the generic processing
        // message, all under code 403002.
        try {
            if (StringUtils.isEmpty(result)){
                throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回结果为空，清理联系管理员处理。", "OcrServiceImpl_302", APPID)));
            }else{
                if (!result.startsWith("{")) {
                    //直接开始截取json字符串，从{开始
                    result = result.substring(result.indexOf("{"));
                }
                if (!result.endsWith("}")) {
                    result = result.substring(0,result.lastIndexOf("}")+1);
                }
                // Table keys whose value is not found are rewritten before parsing so
                // buildTableFields sees no bare not found there.
                result = replaceNotFoundForTable(result);
                return JSON.parseObject(result);
            }
        }catch (JSONException ex){
            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回的结果不是需要的json结构，请联系管理员处理。", "OcrServiceImpl_300", APPID)));
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回结果处理异常，请联系管理员处理。", "OcrServiceImpl_301", APPID)));
        }
    }

    private String replaceNotFoundForTable(String result) {
        // Matches a quoted key that contains the table wording, a digit and the field wording,
        // then a colon and any characters other than [ or { up to not found. Example: "表格1字段":"not
        // found" becomes "表格1字段":"[]".
        String regex = "\"表格.*[0-9]+.*字段\":[^\\[{]*not found";
        Matcher matcher = Pattern.compile(regex).matcher(result);
        while (matcher.find()) {
            String str = matcher.group();
            logger.info("正则前置处理，匹配到：{}",str);
            if (str.contains(LLM_RESULT_NOT_FOUND)){
                // String.replace substitutes every identical occurrence of the matched text in the
                // whole result, not only the one just found.
                result = result.replace(str,str.replace(LLM_RESULT_NOT_FOUND,"[]"));
            }
        }
        return result;
    }

    /**
     * 获取所有的结果，并且合并
     *
     * @param ieLLMExtractResultVO
     * @param ieHistoryId
     */
    private void addAllLLMResult(IeLLMExtractResultVO ieLLMExtractResultVO, String ieHistoryId) {
        QFilter qFilter = new QFilter("iehistory","=",ieHistoryId);
        DynamicObject[] ieLLMHistorys = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,llmresult_tag,iehistory,firstextract", new QFilter[]{qFilter});
        if(ieLLMHistorys==null || ieLLMHistorys.length<=0){
            return;
        }
        // The first-pass record is the firstextract=true one that holds a result. A record that a
        // resubmission replaced also has firstextract=true but never receives a result.
        List<DynamicObject> firstObjList = Arrays.stream(ieLLMHistorys).filter(history -> history.getBoolean("firstextract") && StringUtils.isNotEmpty(history.getString("llmresult_tag"))).collect(Collectors.toList());
        if (!firstObjList.isEmpty()){
            // When several rows qualify, the first in load order supplies the first pass result.
            String llmresult = firstObjList.get(0).getString("llmresult_tag");
            IeLLMExtractResultVO oldVO = JSON.parseObject(llmresult, IeLLMExtractResultVO.class);
            Map<String, List<GeneralIEResult.Dict>> map = new HashMap<>();
            // Plain fields: first-pass values go in first and this pass's values overwrite them by
            // field number, e.g. first {n1:[x], n2:[""]} plus this pass {n2:[y]} gives {n1:[x],
            // n2:[y]}.
            if (oldVO!=null){
                Map<String, List<GeneralIEResult.Dict>> llmTieInfo = oldVO.getLlmInfo();
                map.putAll(llmTieInfo);
                logger.info("第一次提取字段数量：{}",map.size());
                if (ieLLMExtractResultVO.getLlmInfo()!=null){
                    map.putAll(ieLLMExtractResultVO.getLlmInfo());
                }
                logger.info("合并后数量：{}",map.size());
                Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo = oldVO.getLlmTableInfo();
                ieLLMExtractResultVO.setLlmTableInfo(llmTableInfo);
            }else {
                //普通字段添加进来
                Map<String, List<GeneralIEResult.Dict>> llmInfo = ieLLMExtractResultVO.getLlmInfo();
                map.putAll(llmInfo);
                ieLLMExtractResultVO.setLlmTableInfo(new HashMap<>());
            }

            ieLLMExtractResultVO.setLlmInfo(map);
        }
    }

    private String needReExtractLLM(List<DynamicObject> llmCommonFieldsList, JSONObject jsonResult,DynamicObject ieHistoryObj) {
        logger.info("是否需要再次提取。。。");
        // Only fields whose name is missing as a key are asked again; a key present with not found
        // is not. Example: plan fields A, B and C with output keys A and C yield one retry field,
        // B.
        if(llmCommonFieldsList!=null && !llmCommonFieldsList.isEmpty() && jsonResult!=null){
            Object commonMapObj = jsonResult.get("非表格字段");
            if (commonMapObj==null){
                throw new KDBizException(new ErrorCode("403002", "大模型返回结果异常，提取失败。"));
            }
            Map<String, Object> resultMap = (Map<String, Object>)(commonMapObj);
            //输出中缺少的key需要再次提取
            List<DynamicObject> needReExtractList = new ArrayList<>();
            for(DynamicObject obj:llmCommonFieldsList){
                String fName = obj.getString("llmextractfield");
                if(!resultMap.containsKey(fName)){
                    needReExtractList.add(obj);
                }
            }
            if(!needReExtractList.isEmpty()){
                String commonStr = CommonUtil.buildCommonParams(needReExtractList);
                String docstr=ieHistoryObj.getString("docstr_tag");
                // The template asks the model to extract the listed fields again as JSON under the
                // plain-field key, using not found for any it cannot fill, followed by the stored
                // document text; getLLMModelAndPrompt picks the service by prompt length.
                Map<String,String> modelMap = getLLMModelAndPrompt("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}\n拆分好的文档片段：\n%s",
                        commonStr,docstr);
                if (!modelMap.isEmpty()) {
                    logger.info("开始创建二次提取任务");
                    String llmNewTaskId = createLLMTask(modelMap);
                    //创建新的记录
                    createLLMHistory(ieHistoryObj,llmNewTaskId);
                    return llmNewTaskId;
                }
            }
        }
        return null;
    }

    /**
     * 再次触发大模型提取，那么就创建新的记录
     *
     * @param ieHistory
     * @param llmTaskId
     */
    private void createLLMHistory(DynamicObject ieHistory, String llmTaskId) {
        // Links the new row to the ie history and to the plan held in its iemould field;
        // firstextract false means its callback merges instead of checking for missing fields
        // again, so each first pass leads to at most one second pass.
        Object iePlanPkId = ieHistory.getDynamicObject("iemould").getPkValue();
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("ieplan",iePlanPkId);
        ieLLMhistoryObj.set("llmtaskid",llmTaskId);
        ieLLMhistoryObj.set("iehistory",ieHistory.getPkValue());
        ieLLMhistoryObj.set("id",DB.genLongId("cvp_ie_llm_history"));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno",CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime",new Date());
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus","running");
        ieLLMhistoryObj.set("firstextract",false);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
    }

    /**
     * 创建大模型提取任务
     *
     * @param modelMap
     * @return
     */
    private String createLLMTask(Map<String, String> modelMap) {
        // Calls aicc asyncService through the dispatch helper with callback parameters, the
        // service number and the JSON request; errorCode 0 returns the new task id, any other code
        // is rethrown with its message, and a null response throws 403001.
        String prompt = modelMap.get("prompt");
        String serviceNumber = modelMap.get("service");
        Map<String, Object> params = CommonUtil.buildReqParam(prompt, serviceNumber);
        Map<String, String> callbackMap = CommonUtil.buildCallBackParam();
        Object[] objects = new Object[]{callbackMap,serviceNumber,JSON.toJSONString(params)};
        logger.info("aicc再次调用参数：{}",JSON.toJSONString(objects));
        Map<String,String> resultMap = (Map) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService", objects);
        if (resultMap!=null) {
            if ("0".equals(resultMap.get("errorCode"))){
                return resultMap.get("id");
            }else{
                String errorCode = resultMap.get("errorCode");
                String message = resultMap.get("message");
                logger.error("error:{},message:{}",errorCode,message);
                throw new KDBizException(new ErrorCode(errorCode,message));
            }
        }
        logger.error("调用aicc创建大模型再提取任务失败。");
        throw new KDBizException(new ErrorCode("403001","大模型任务创建失败,请联系管理员检查。"));
    }

    /**
     * 根据提示词长度选择模型，超过110k时截取待提取内容
     *
     * @param place
     * @param commonStr
     * @param docString
     */
    private Map<String, String> getLLMModelAndPrompt(String place, String commonStr,String docString) {
        // Chooses by the formatted prompt's length in characters: up to 25000 uses the 32K
        // service, below 110000 the 128K service, and from 110000 up the document is cut so the
        // whole prompt is exactly 110000 characters. Example: with 500 characters of template and
        // field list and a 200000-character document, the first 109500 document characters are
        // kept.
        Map<String,String> map = new HashMap<>();
        String prompt = String.format(place, commonStr, docString) ;

        int length = prompt.length();

        if(length<=25000){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_32K");
        }else if(length<110000){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        }else{
            logger.info("长度超过110k,截取待提取内容");
            String format = String.format(place, commonStr,"");
            docString = docString.substring(0,110000-format.length());
            prompt=String.format(place, commonStr, docString) ;
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        }
        return map;
    }


    /**
     * 构建表格字段提取
     *
     * @param llmTableFieldsList
     * @param jsonResult
     * @return
     */
    private Map<String, List<Map<String, GeneralIEResult.Dict>>> buildTableFields(List<DynamicObject> llmTableFieldsList, JSONObject jsonResult) {
        // Produces table number to list of rows, each row mapping field number to text, for every
        // configured table; a table the model skipped gets an empty list.
        Map<String, List<Map<String, GeneralIEResult.Dict>>> map = new HashMap<>();
        if (llmTableFieldsList!=null && !llmTableFieldsList.isEmpty() && jsonResult!=null){
            //获取分表
            Map<String, List<DynamicObject>> tables = getTargetTables(llmTableFieldsList);
            //按照表分别处理
            JSONObject resultObj = jsonResult.getJSONObject("表格字段");
            logger.info("提取到的表格名称:{}",resultObj!=null?JSON.toJSONString(resultObj.keySet()):"");

            //未提取到的表直接返回空结果，提取到的行需要补齐缺失字段的key
            for(Map.Entry<String,List<DynamicObject>> entry:tables.entrySet()){
                //表key
                String tableKey = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                //表中的字段需要按照llmextractfield 对应映射关系来处理
                Map<String,DynamicObject> fMap = new HashMap<>(value.size());
                for(DynamicObject v:value){
                    String llmextractfield = v.getString("llmextractfield");
                    fMap.put(llmextractfield,v);
                }
                // All fields of a table take the table number of its first field after the seq
                // ordering from getTargetTables.
                String tableNum = value.get(0).getString("llmtabnum");
                List<Map<String,GeneralIEResult.Dict>> list = new ArrayList<>();
                if (resultObj!=null&& resultObj.containsKey(tableKey)) {
                    Object dataObj = resultObj.get(tableKey);
                    List<Map<String, Object>> datas=new ArrayList<>();
                    // A value that is not a list, such as the text "[]" written by
                    // replaceNotFoundForTable, yields no rows.
                    if (dataObj instanceof List){
                        datas = (List<Map<String, Object>>)dataObj;
                    }
                    if(!datas.isEmpty()){
                        //逐行转换，缺少的列补空值
                        for (Map<String,Object> data:datas){
                            Map<String,GeneralIEResult.Dict> colMaps = new HashMap<>();
                            List<String> existKeys = new ArrayList<>();
                            for(Map.Entry<String,Object> dataEntry:data.entrySet()){
                                String fkey = dataEntry.getKey();
                                Object fvalue  = dataEntry.getValue();
                                if(fMap.containsKey(fkey)){
                                    existKeys.add(fkey);
                                    DynamicObject fieldObj = fMap.get(fkey);
                                    String llmExtractNum = fieldObj.getString("llmextractnum");
                                    GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                                    // not found becomes empty text and any other value its string
                                    // form, e.g. 12.5 becomes 12.5 and a JSON null becomes the
                                    // text null.
                                    dict.setText(LLM_RESULT_NOT_FOUND.equals(fvalue)?"":fvalue+"");
                                    colMaps.put(llmExtractNum, dict);
                                }
                            }
                            // Each row is padded so every configured column appears, e.g. fields X
                            // and Y with row {X: 1} give {numX: 1, numY: empty}.
                            Map<String, GeneralIEResult.Dict> missKeyMap = patchMissKey(fMap,existKeys);
                            if (!missKeyMap.isEmpty()){
                                colMaps.putAll(missKeyMap);
                            }
                            list.add(colMaps);
                        }

                    }
                }
                map.put(tableNum,list);
            }
        }
        return map;
    }

    /**
     * Returns an empty-text entry keyed by field number for each configured field name that is not
     * in existKeys.
     */
    private Map<String, GeneralIEResult.Dict> patchMissKey(Map<String, DynamicObject> fMap, List<String> existKeys) {
        Map<String, GeneralIEResult.Dict> map = new HashMap<>();
        Set<String> keys = fMap.keySet();
        List<String> keyList = new ArrayList<>(keys);
        keyList.removeAll(existKeys);
        if(!keyList.isEmpty()){
            for(String key:keyList){
                DynamicObject fieldObj = fMap.get(key);
                String llmExtractNum = fieldObj.getString("llmextractnum");
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                dict.setText("");
                map.put(llmExtractNum,dict);
            }
        }
        return map;
    }

    private Map<String, List<DynamicObject>> getTargetTables(List<DynamicObject> llmTableFieldsList) {
        // Groups table fields by table name and sorts each group by seq ascending, e.g. rows (T1,
        // seq 2), (T1, seq 1), (T2, seq 1) give T1 with seq 1 then 2, and T2 with seq 1.
        return llmTableFieldsList.stream()
                .collect(Collectors.groupingBy(entry -> entry.getString("llmtabname"), Collector.<DynamicObject, List<DynamicObject>>of(ArrayList::new, List::add, (left, right) -> {
                    left.addAll(right);
                    return left;
                }, Collector.Characteristics.CONCURRENT)))
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                        .sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                        .collect(Collectors.toList())));
    }


    /**
     * 非表格字段，组装
     *
     * @param llmCommonFieldsList
     * @param jsonResult
     * @param firstExtract
     * @return
     */
    private Map<String, List<GeneralIEResult.Dict>> buildCommonFields(List<DynamicObject> llmCommonFieldsList, JSONObject jsonResult, boolean firstExtract) {
        // Returns field number to a one-element list of text. On a first pass a field the model
        // omitted maps to an empty list; on later passes it is left out so the merge in
        // addAllLLMResult keeps the first-pass value.
        Map<String, List<GeneralIEResult.Dict>> map = new HashMap<>();
        if(llmCommonFieldsList!=null && !llmCommonFieldsList.isEmpty() && jsonResult!=null) {
            Map<String, Object> resultMap = (Map<String, Object>) jsonResult.get("非表格字段");
            for(DynamicObject obj:llmCommonFieldsList){
                String fName = obj.getString("llmextractfield");
                String llmextractnum = obj.getString("llmextractnum");
                List<GeneralIEResult.Dict> dicts = new ArrayList<>();
                if(resultMap.containsKey(fName)){
                    Object value = resultMap.get(fName);
                    GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                    dict.setText(LLM_RESULT_NOT_FOUND.equals(value)?"":value+"");
                    dicts.add(dict);
                }
                //第一次提取或者非第一次提取但字段有值的情况下都加入map中
                if (!firstExtract && dicts.isEmpty()){
                    continue;
                }
                map.put(llmextractnum,dicts);
            }
        }
        return map;
    }

    private String getLLMResult(String taskId) {
        // Key is cvp_llm_ plus the model task id, the same form used by setLLMResult and
        // removeLLMResult.
        String cacheKey = "cvp_llm_"+ taskId;
        logger.info("获取缓存key:{}",cacheKey);
        String result = (String) cache.get(cacheKey);
        logger.info("缓存内容：{}",result);
        return StringUtils.isEmpty(result)?"":result;
    }

    /**
     * 保存拼接结果
     * @param taskId
     * @param result
     */
    private void setLLMResult(String taskId, String result){
        String cacheKey = "cvp_llm_"+ taskId;
        logger.info("存入缓存key:{}",cacheKey);
        // Each append writes the whole accumulated text again with the same timeout argument of
        // 86400.
        cache.put(cacheKey,result, 86400);
    }

    /**
     * 清理缓存
     * @param taskId
     */
    private void removeLLMResult(String taskId){
        String cacheKey = "cvp_llm_"+ taskId;
        logger.info("清理缓存key:{}",cacheKey);
        cache.remove(cacheKey);
    }

    /**
     * 获取文档版面布局结果
     * @param taskId
     * @return
     */
    private CtieResultVO doQueryCtieResult(String taskId) {
        // Reads status, progress and the stored layout and page JSON for the task; layout and page
        // data are attached only when present and not the literal text null.
        QFilter qFilter = new QFilter("taskid","=",taskId);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "id,docname,docpath,extractstatus,taskid,progressinfo,layoutdata_tag,pageinfo_tag,extracttable,tableoutputtype", new QFilter[]{qFilter});
        if (taskObj==null){
            // An unknown task id answers 40002.
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。", "OcrServiceImpl_210", APPID)));
        }
        String extractstatus = taskObj.getString("extractstatus");
        String progressinfo = taskObj.getString("progressinfo");
        String layoutdata=taskObj.getString("layoutdata_tag");
        String pageinfo = taskObj.getString("pageinfo_tag");
        boolean extracttable = taskObj.getBoolean("extracttable");
        String tableOutputType = taskObj.getString("tableoutputtype");
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(taskId);
        ctieResultVO.setStatus(extractstatus);
        ctieResultVO.setProgress(progressinfo);
        if (StringUtils.isNotEmpty(layoutdata) && !"null".equals(layoutdata)) {
            ctieResultVO.setLayoutData(buildTableOutput(layoutdata, extracttable, tableOutputType));
        }
        if (StringUtils.isNotEmpty(pageinfo) && !"null".equals(pageinfo)) {
            ctieResultVO.setPageInfo(JSON.parseArray(pageinfo, ComplexPageInfo.class));
        }
        return ctieResultVO;
    }

    /**
     * 处理返回结果，根据结果的输出类型 构建 layoutdata数据
     * @param layoutdata
     * @param extracttable
     * @param tableOutputType
     * @return
     */
    private List<DocTotalRecLayoutDataVO> buildTableOutput(String layoutdata, boolean extracttable, String tableOutputType) {
        // Parses the stored layout JSON; table conversion runs only when the task was created with
        // table extraction on.
        if (StringUtils.isEmpty(layoutdata)){
            logger.info("layoutdata为空。。。");
            return new ArrayList<>();
        }
        List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = JSON.parseArray(layoutdata, DocTotalRecLayoutDataVO.class);
        if (extracttable){
            return doTransferTableOutput(docTotalRecLayoutDataVOS, tableOutputType);
        }
        return docTotalRecLayoutDataVOS;
    }

    /**
     * 不同类型输出的处理
     * @param docTotalRecLayoutDataVOS
     * @param tableOutputType:json,markdown,html
     * @return
     */
    private List<DocTotalRecLayoutDataVO> doTransferTableOutput(List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS, String tableOutputType) {
        // Only the first entry of a comma list is used, e.g. markdown,html gives markdown; table
        // blocks then have their text replaced by a Markdown table and their table object emptied.
        // JSON and other types leave every block unchanged.
        for(DocTotalRecLayoutDataVO vo : docTotalRecLayoutDataVOS){
            String layoutType = vo.getLayoutType();
            if(StringUtils.isNotEmpty(layoutType) && OcrLayoutTypeEnum.TABLE.getType().equals(layoutType)){
                //表格处理，取第一个输出类型
                String[] split = tableOutputType.split(",");
                if(split.length>0){
                    tableOutputType = split[0];
                }
                if (TableOutputTypeEnum.MARKDOWN.getType().equals(tableOutputType)){//转成markdown表格
                    String markdownStr = CommonUtil.buildMarkDownTab(true,vo);
                    vo.setText(markdownStr);
                    vo.setTable(new PicAndPdfTableVO());
                }
            }
        }
        return docTotalRecLayoutDataVOS;
    }


    /**
     * 调用算法API响应结果
     * @param docContent
     * @param terms
     * @param requestId
     * @return
     * @throws Exception
     */
    private AlgoResultData getResultByAlgoAPI(String docContent, List<RedClauseExtractVO> terms, String requestId) throws Exception {
        // Posts doc_text and terms as JSON to the red-line difference endpoint with requestId as
        // trace id and returns the parsed response as is; empty text or terms answer 40000 without
        // a call, e.g. a docx whose body contains no text.
        if (StringUtils.isNotEmpty(docContent) && terms != null && !terms.isEmpty()) {
            Map<String,Object> map = new HashMap<>();
            map.put("doc_text",docContent);
            map.put("terms",terms);
            StringEntity entity = new StringEntity(JSON.toJSONString(map), ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            long startReqTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/red_line_differ",entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求红线条款变更接口用时:%s,结果为：%s", (endReqTime-startReqTime), resultStr));
            return JSON.parseObject(resultStr, AlgoResultData.class);
        }
        return new AlgoResultData(requestId,40000, SYSTEM_ERROR_ALERT_MESSAGE);
    }

    /**
     * 获取word中的内容
     * @param tempPath
     * @param suffixStr
     * @return
     * @throws IOException
     */
    private String getWordContent(String tempPath, String suffixStr) throws IOException {
        // Flattens a docx into plain text in body order: each paragraph's runs are concatenated
        // and end with a newline, and each table row's cells are joined with trailing spaces and
        // end with a newline. A doc suffix is refused with 40000 and any other suffix with an
        // unsupported-format error.
        StringBuilder docContent = new StringBuilder();
        // 获取文件流
        try (InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath)) {
            if ("doc".equalsIgnoreCase(suffixStr)) {
                logger.info("doc格式文件暂不支持。");
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("暂不支持doc格式文件请求红线条款，请核实后再试。",
                        "OcrServiceImpl_100", APPID)));
            } else if ("docx".equalsIgnoreCase(suffixStr)) {

                // Separate counters index the paragraph and table lists because body elements
                // interleave both kinds; the order is taken from getBodyElements.
                int docIndex = 0;
                int pIndex = 0;
                int tableIndex = 0;
                // 按文档元素顺序读取段落与表格
                try (OPCPackage opcPackage = OPCPackage.open(fileIn); XWPFDocument xwpfDocument = new XWPFDocument(opcPackage)) {

                    List<XWPFTable> tables = xwpfDocument.getTables();
                    List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
                    List<IBodyElement> bodyElements = xwpfDocument.getBodyElements();
                    for (; docIndex < bodyElements.size(); docIndex++) {
                        IBodyElement iBodyElement = bodyElements.get(docIndex);
                        if (iBodyElement.getElementType() == BodyElementType.PARAGRAPH) {
                            XWPFParagraph paragraph = paragraphs.get(pIndex);
                            // 段落需要特殊处理，段落识别后的结果都在runs下面
                            List<XWPFRun> runs = paragraph.getRuns();
                            for (XWPFRun run : runs) {
                                // Only the first text segment of each run is read; runs with no
                                // text or the literal text null are skipped.
                                String text = run.getText(0);
                                if (StringUtils.isNotEmpty(text) && !"null".equals(text)) {
                                    docContent.append(text);
                                }
                            }
                            docContent.append("\n");
                            pIndex++;
                        } else if (iBodyElement.getElementType() == BodyElementType.TABLE) {
                            XWPFTable table = tables.get(tableIndex);
                            List<XWPFTableRow> rows = table.getRows();
                            tableIndex++;
                            for (int i = 0; i < rows.size(); i++) {
                                XWPFTableRow row = rows.get(i);
                                List<XWPFTableCell> tableCells = row.getTableCells();
                                for (int j = 0; j < tableCells.size(); j++) {
                                    // Cell text is appended as is, even when empty, so a row of
                                    // cells A, empty and C gives "A  C " followed by a newline.
                                    String text = tableCells.get(j).getText();
                                    docContent.append(text).append(" ");
                                }
                                docContent.append("\n");
                            }
                        }
                    }
                } catch (InvalidFormatException formatException) {
                    logger.error("打开docx文档异常，请联系管理员处理", formatException);
                    // POI format errors are rethrown as IOException, which the caller's generic
                    // handler turns into 40000.
                    throw new IOException(formatException.toString(), formatException);
                }
            }else{
                throw new KDBizException(ResManager.loadKDString("不支持的文件格式，请核实后再试。", "OcrServiceImpl_030", APPID));
            }
        }
        return docContent.toString();

    }

    /**
     * 校验参数
     * @param url
     * @param terms
     */
    private void validParamForRedClause(String url, String terms) {
        // The URL must be non-empty and exist in attachment storage, and terms must be non-empty;
        // temp-cache keys are not accepted here, unlike complex extraction.
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。", "OcrServiceImpl_001", APPID));
        }
        // 判断是否存在该合同文件
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。", "OcrServiceImpl_001", APPID));
        }

        if (StringUtils.isEmpty(terms)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
    }

    /**
     * 视觉识别API方法
     * @param templateNumber 模板编码
     * @param invokeType 调用类型，C类型时业务对象固定为cvp_template
     * @param imageData base64图片
     * @return
     */
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType) {
        // Synchronous template recognition: validates input, strips a data-URI prefix, stores the
        // decoded file locally, picks a form field and PDF strategy from the template number,
        // counts pages for licensing, calls the algorithm and records the call. Failures after
        // validation are returned as AlgoResultData under the trace id generated here.
        long beginServiceMillis = System.currentTimeMillis();
        // Type C calls are recorded against cvp_template, and getValidMessage skips the business
        // object check for them.
        if ("C".equals(invokeType)){
            businessObject = "cvp_template";
        }
        AlgoResultData resultData = validParams(invokeType, businessObject, templateNumber, imageData);
        String traceId = UUID.randomUUID().toString();
        if (resultData==null){//如果为空，验证通过
            // Logs at most the first 35 characters of the payload.
            logger.info(String.format("base64图像内容前部分:%s", imageData.substring(0,Math.min(35, imageData.length()))));
            String tempFileId = kd.bos.util.StringUtils.getEmpty();
            SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
            int pageNum = 0;
            long start = System.currentTimeMillis();
            try {
                //去掉base64数据前缀
                if(imageData.startsWith("data:image/png;base64,")){
                    imageData = imageData.replaceAll("data:image/png;base64,","");
                }else if(imageData.startsWith("data:image/jpeg;base64,")){
                    imageData = imageData.replaceAll("data:image/jpeg;base64,","");
                }else if(imageData.startsWith("data:application/pdf;base64,")){
                    imageData = imageData.replaceAll("data:application/pdf;base64,","");
                }else if(imageData.contains(";base64,")){
                    String notSuitStr = ResManager.loadKDString("传递的文件类型不支持,请检查传递的文件类型是否正确。",
                            "OcrServiceImpl_003", APPID);
                    return SerializationUtils.toJsonString(new AlgoResultData(traceId, 40002, notSuitStr,null));
                }
                // The decoded bytes go to a local temp file whose id is removed in the finally
                // block on every path from here on.
                tempFileId = saveTempfile(imageData);//	保存到临时文件
                try {
                    //	校验文件格式
                    CommonUtil.validFileType(tempFileId, SUPPORTFILETYPES);
                } catch (KDBizException e) {
                    logger.error("校验异常处理：",e);
                    String message = e.getMessage();
                    message = StringUtils.isEmpty(message)? "文件校验异常，请联系管理员处理。": message;
                    resultData=new AlgoResultData(traceId,40002, message, null);
                    return SerializationUtils.toJsonString(resultData);
                }
                logger.info(String.format("调用API-distinguishOcrImage: traceId: %s ", traceId));
                //按模板确定处理类型与请求参数
                OcrHandleTypeEnum handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                String paramKey = "imageData";
                int requestType = 2;
                switch (templateNumber){
                    case "OPM-GeneralTablePreset"://表格识别（预设）
                        //处理全部页码数
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ALLPAGES;
                        break;
                    case "OPM-GeneralTable"://表格识别
                    case "OPM-StatesmentRec":
                        //pdf处理type
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                        break;
                    case "OPM-GeneralSpotting":// 文字识别-通用
                        paramKey = "ocrGeneral";
                        break;
                    case "OPM-BankReceipt"://银行回单识别
                        paramKey = "bankTicket";
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                        break;
                    case "OPM-Invoice"://发票识别
                        paramKey = "file";
                        break;
                    case "OPM-BankCard"://银行卡识别
                        paramKey = "bank";
                        break;
                    case "OPM-IdCardBack"://身份证反面识别
                        paramKey = "FRONT";
                        break;
                    case "OPM-IDCardFront"://身份证正面识别
                        paramKey = "BACK";
                        break;
                    case "OPM-CertificateOfDegree":
                    case "OPM-CertificateOfResignation":
                    case "OPM-Diploma":
                    case "OPM-DrivingLicenseFront":
                    case "OPM-Passport":
                    case "OPM-PaymentRecord":
                        break;
                    // Any unlisted template number is treated as a custom template: it must exist
                    // and have an algoid, it is billed as self-designed, and its image goes in
                    // imageBase64 together with that algoid as ocrId.
                    default://自定义模板
                        sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
                        resultData = valiadCustomTemplate(templateNumber, traceId);
                        requestType = 1;
                        paramKey = "imageBase64";
                        break;
                }
                // resultData is non-null here only when the custom-template check failed, and it
                // is then returned with no license reservation or algorithm call.
                if (resultData==null){
                    //		校验页码数
                    Map<String,Object> map = calculatePgNumAndType(tempFileId, handleTypeEnum);
                    if (!map.isEmpty()){
                        pageNum = (int)map.get("pageNum");
                        handleTypeEnum = (OcrHandleTypeEnum)map.get("handleType");
                        if (pageNum<1) {
                            throw new KDBizException(new ErrorCode(String.valueOf(40000), ERROR_TIPS));
                        }
                    }
                    if (pageNum<1){
                        throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("许可消耗数量异常,请联系管理员处理。","OcrServiceImpl_02",
                                APPID)));
                    }
                    // Reserves pageNum units under the template number, e.g. a 23-page PDF with
                    // the preset table template reserves 23.
                    boolean licenseCheckFlag = LicenseUtils.checkLicense(pageNum, templateNumber, traceId);
                    if(!licenseCheckFlag) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40004), ResManager.loadKDString("未获得视觉识别服务许可，请先购买。","OcrServiceImpl_03",
                                APPID)));
                    }
                    //发送请求
                    resultData=requestAlgoForResult(imageData,tempFileId,paramKey,templateNumber,traceId,requestType,handleTypeEnum);
                    //许可处理
                    LicenseUtils.ensureCallNumToAlgo(resultData!=null && resultData.getErrorCode() == 0,traceId,sourceTypeEnum);
                }
            }catch (KDBizException be){
                String message = be.getMessage();
                ErrorCode errorCode = be.getErrorCode();
                resultData = new AlgoResultData(traceId,errorCode==null || StringUtils.isEmpty(errorCode.getCode())? 40000:Integer.parseInt(errorCode.getCode()), message, null);
                LicenseUtils.ensureCallNumToAlgo(false,traceId,sourceTypeEnum);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, be);
            } catch (Exception e) {
                String message = ResManager.loadKDString(
                        String.format("模版：%s 识别异常，%s ，", templateNumber, e.getMessage()),
                        "OcrServiceImp_04", APPID);
                resultData = new AlgoResultData(traceId, 40000, message, null);
                LicenseUtils.ensureCallNumToAlgo(false,traceId,sourceTypeEnum);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败,模板编码: " + templateNumber + " 操作异常: " + message, e);
            }finally {
                LocalTempFileCache.remove(tempFileId);
            }
            long end = System.currentTimeMillis();
            // The two table templates return here without writing a cvp_api_invoke_info record.
            if ("OPM-GeneralTable".equals(templateNumber) || "OPM-StatesmentRec".equals(templateNumber)) {
                return SerializationUtils.toJsonString(resultData);
            }
            if (resultData!=null) {
                // Records the call with the time spent from the start of the try block, not from
                // the start of the method.
                setApiInfo(businessObject,templateNumber,resultData,invokeType,end-start);
            } else {
                logger.error("调用返回的对象为空。。。key:resultData");
            }
        }
        logger.info(traceId + " traceId-调用云平台算法识别结束 ");
        logger.info("结束请求。耗时："+(System.currentTimeMillis() - beginServiceMillis));

        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 计算pdf的类型和页码数
     * @param tempFileId
     * @param handleTypeEnum
     * @return
     */
    private Map<String,Object> calculatePgNumAndType(String tempFileId, OcrHandleTypeEnum handleTypeEnum) throws IOException {
        // An empty result from validFileType is taken to mean PDF content. All-pages PDFs must
        // have from 1 to PDF_PAGENUM_MAX pages, e.g. with the default 100 a 101-page file fails
        // with 40002; non-PDF content is handled as an image of one page.
        Map<String,Object> map= new HashMap<>();
        int pageNum;
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            String result = StreamHandleUtils.validFileType(inputStream, "pdf");
            if (StringUtils.isEmpty(result)) {//pdf
                if (handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ALLPAGES) {
                    // 获取pdf总页数
                    pageNum = getPdfPage(tempFileId, inputStream);
                    if (pageNum < 1) {
                        logger.error("获取pdf页码数异常。");
                        throw new KDBizException(new ErrorCode(String.valueOf(40000), ERROR_TIPS));
                    }
                    if (pageNum > Integer.parseInt(PDF_PAGENUM_MAX)) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40002),
                                ResManager.loadKDString("文件页数超过系统默认的最大值",
                                        "OcrServiceImpl_2", APPID)
                                        + PDF_PAGENUM_MAX
                                        + ResManager.loadKDString("，请确认后重新尝试。", "OcrServiceImpl_3", APPID)));
                    }
                    if (pageNum==1){
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                    }
                } else {
                    pageNum=1;
                }
            } else {
                pageNum = 1;
                handleTypeEnum = OcrHandleTypeEnum.TYPE_IMG;
            }
        }
        map.put("pageNum",pageNum);
        map.put("handleType",handleTypeEnum);
        return map;
    }

    /**
     * Decodes the base64 text and writes the bytes to a local temp file, returning the id used by
     * every later step.
     */
    private String saveTempfile(String imageData) throws IOException {
        try (InputStream inputStream = OcrControlUtils.getByteArrayInputStreamByBase64(imageData)) {
            return LocalTempFileCache.saveToLocalTempPath(inputStream);
        }
    }

    private int getPdfPage(String tempfileId, InputStream inputStream) throws IOException {
        // If the quick count gives less than 1, the count is taken again from a freshly opened
        // copy of the temp file.
        int total = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(inputStream);
        if (total < 1) {//修复页码数
            try(InputStream localTempInputStream = LocalTempFileCache.getInputStream(tempfileId)) {
                total = CommonUtil.validOrGetPdfNum(localTempInputStream);
            }
            logger.info("记录修正之后的pdf文件页码数："+total);
        }
        return total;
    }

    /**
     * 发送请求
     * @param imageData
     * @param tempFileId
     * @param paramKey
     * @param templateNumber
     * @param traceId
     * @param requestType
     * @param typeEnum
     * @return
     * @throws Exception
     */
    private AlgoResultData requestAlgoForResult(String imageData, String tempFileId, String paramKey, String templateNumber, String traceId, int requestType, OcrHandleTypeEnum typeEnum) throws Exception {
        // Prepares imageData for the chosen strategy and sends a single request, except all-pages
        // PDFs, which go through handleAllPdf and return directly. Images are compressed with
        // validation on, a PDF's first page is rendered, compressed without validation and
        // base64-encoded, and original PDFs keep the caller's base64 unchanged.
        logger.info(String.format("ocrHandleType:%s",typeEnum.getType()));
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        try(InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId);) {
            switch (typeEnum) {
                case TYPE_IMG://图片压缩后转base64
                    imageData = zipImageForBase64(inputStream, true);
                    break;
                case TYPE_PDF_ORIGIN:
                    logger.info("pdf不做任何处理，传递给算法进行识别。");
                    break;
                case TYPE_PDF_FIRSTPAGE://PDF首页转图片
                    pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(inputStream);
                    List<InputStream> picsList = OcrControlUtils.getImageInputStreamsByPdfInputStream(pdfFirstInputStream);
                    if (!picsList.isEmpty()) {
                        imageInputStream = picsList.get(0);
                        imageData = zipImageForBase64(imageInputStream, false);
                    } else {
                        throw new KDBizException("文件不存在，请核实无误后重试。");
                    }
                    break;
                case TYPE_PDF_ALLPAGES:
                    return handleAllPdf(inputStream,paramKey,templateNumber,requestType,traceId);
                default:
                    throw new KDBizException(new ErrorCode(String.valueOf(40002),
                            ResManager.loadKDString("未知错误，请联系管理员处理。",
                                    "OcrServiceImpl_05", APPID)));
            }
        } finally {
            //流关闭
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
        }
        return httpAlgo(paramKey, imageData, templateNumber, traceId,requestType);
    }

    /**
     * 处理全部页码
     * @param inputStream
     * @param paramKey
     * @param templateNumber
     * @param requestType
     * @param traceId
     * @return
     * @throws Exception
     */
    private AlgoResultData handleAllPdf(InputStream inputStream, String paramKey, String templateNumber, int requestType, String traceId) throws Exception {
        // Splits the PDF into chunk files of PDF_SPLIT_SIZE pages, named from the template number
        // plus trace id, processes them, and deletes the chunk files whether or not processing
        // succeeded.
        List<String> pdfLocalIds = new ArrayList<>();
        try {
            String tempfileId = templateNumber.concat(traceId);
            //分割pdf文件
            pdfLocalIds = OcrControlUtils.splitPdfNew(inputStream, tempfileId, PDF_SPLIT_SIZE);
            //按分片转图片、压缩转BASE64后调用算法识别
            return batchHandlerPdf(pdfLocalIds,paramKey,templateNumber,requestType,traceId);
        }finally {
            //清理文件
            batchRemoveLocalFile(pdfLocalIds);
        }
    }

    private void batchRemoveLocalFile(List<String> localDirs) {
        if (localDirs!=null && !localDirs.isEmpty()) {
            LocalTempFileCache.batchRemove(localDirs);
        }
    }

    /**
     * 按分片请求算法并整合结果
     *
     * @param pdfLocalIds
     * @param paramKey
     * @param templateNumber
     * @param requestType
     * @param traceId
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private AlgoResultData batchHandlerPdf(List<String> pdfLocalIds, String paramKey, String templateNumber, int requestType, String traceId)throws InterruptedException, ExecutionException {
        // Submits one RequestAlgoSync per chunk to the shared pool. Each submit is followed by
        // get(), which waits for that chunk before the next is submitted, and each task counts the
        // latch down in a finally block, so the await below returns once the loop ends.
        if (pdfLocalIds==null || pdfLocalIds.isEmpty()) {
            logger.error("获取转换和压缩后的图片集合为空。");
            return errorResult(traceId);
        }
        int size = pdfLocalIds.size();
        List<AlgoResultData> resultDataList = new ArrayList<>(size);
        CountDownLatch cdl = new CountDownLatch(size);
        //构造参数
        for(int i=0; i<pdfLocalIds.size();i++){
            Map<String, Object> map = new HashMap<>();
            String relateTraceId = UUID.randomUUID().toString().replace("-","");
            map.put("splitNum",i);
            map.put("localId",pdfLocalIds.get(i));
            map.put("paramKey",paramKey);
            map.put("templateNumber",templateNumber);
            map.put("requestType",requestType);
            map.put("traceId",traceId);
            map.put("countDownLatch",cdl);
            map.put("relateTraceId",relateTraceId);
            logger.info("主任务traceId:{},分任务traceId:{}", traceId,relateTraceId);
            //使用自定义线程池
            ThreadPool threadPool = ThreadUtils.get();
            Future<AlgoResultData> result = threadPool.submit(new RequestAlgoSync(map));
            resultDataList.add(result.get());

        }
        try {
            cdl.await();
        } catch (InterruptedException e) {
            logger.error("等待请求结果失败",e);
            return errorResult(traceId);
        }
        // Results are merged in chunk order, the order in which they were added.
        return constructResult(resultDataList, traceId);
    }

    /**
     * Generic 40000 result with null data under the given trace id.
     */
    private AlgoResultData errorResult(String traceId){
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        resultData.setErrorCode(40000);
        resultData.setDescription("系统异常，请稍后再试。");
        resultData.setData(null);
        return resultData;
    }

    /**
     * 整合页码结果
     * @param resultDataList
     * @param traceId
     * @return
     */
    private AlgoResultData constructResult(List<AlgoResultData> resultDataList,String traceId) {
        // Concatenates the chunk arrays, stopping at the first null or non-zero result, which is
        // returned under the main trace id. A chunk whose first page number exceeds the last
        // number so far is appended, otherwise it is put in front of everything gathered, e.g.
        // chunk 0 numbered 0 to 9 followed by chunk 1 starting at 10 is appended.
        JSONArray arr = new JSONArray();
        if ( resultDataList==null || resultDataList.isEmpty()) {
            return errorResult(traceId);
        }
        for(AlgoResultData resultData : resultDataList){
            if (resultData==null){
                return errorResult(traceId);
            }
            //校验不通过就返回
            if (resultData.getErrorCode()!=0){
                resultData.setRequestId(traceId);
                return  resultData;
            }
            //获取识别结果
            JSONArray objectArr = JSON.parseArray(String.valueOf(resultData.getData()));

            if (arr.isEmpty()){
                arr.addAll(objectArr);
            }else{
                OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(arr.get(arr.size() - 1)), OcrGTPresetVO.class);
                int lastPageNumber=gtPresetVO.getPageNumber();
                //获取最新数据
                OcrGTPresetVO dataPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
                int dataPageNumber = dataPresetVO.getPageNumber();
                if (lastPageNumber<dataPageNumber){
                    arr.addAll(objectArr);
                }else{
                    JSONArray objects = new JSONArray();
                    objects.addAll(objectArr);
                    objects.addAll(arr);
                    arr=objects;
                }
            }
        }
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        resultData.setDescription("请求成功");
        resultData.setErrorCode(0);
        resultData.setData(arr);
        return resultData;
    }


    /**
     * Callable that handles one PDF chunk: renders each page to a compressed base64 image, sends
     * one request per page and merges the page results. The map carries the chunk index, local
     * file id, request settings, trace ids and the shared latch.
     */
    private class RequestAlgoSync implements Callable<AlgoResultData>{
        private Map<String,Object> map;

        RequestAlgoSync(Map<String, Object> param){
            map = param;
        }

        @Override
        public AlgoResultData call() throws Exception {
            int splitNum = Integer.parseInt(String.valueOf(map.get("splitNum")));
            String localId = String.valueOf(map.get("localId"));
            String paramKey = String.valueOf(map.get("paramKey"));
            String templateNumber = String.valueOf(map.get("templateNumber"));
            int requestType = Integer.parseInt(String.valueOf(map.get("requestType")));
            String  traceId= String.valueOf(map.get("traceId"));
            String  relateTraceId = String.valueOf(map.get("relateTraceId"));
            CountDownLatch cdl = (CountDownLatch)map.get("countDownLatch");
            AlgoResultData resultData = null;
            logger.info("任务开始...分任务traceid:{},主任务traceid:{}",relateTraceId,traceId);
            List<String> list = new ArrayList<>();
            try(InputStream inputStream = LocalTempFileCache.getInputStream(localId)){
                //多页页码的图像压缩处理
                List<InputStream> imageInputStreamList = OcrControlUtils.getImageInputStreamsByPdfInputStream(inputStream);
                if (imageInputStreamList!=null && !imageInputStreamList.isEmpty()) {
                    for(InputStream imageInputStream : imageInputStreamList){
                        list.add(zipImageForBase64(imageInputStream, false));
                    }
                }
                //请求算法
                resultData =batchRequestAlgo(splitNum, batchWrapRequestParam(list,paramKey,templateNumber), templateNumber, requestType, relateTraceId);
            }catch (Exception e) {
                logger.error("转换、压缩pdf出错",e);
            } finally {
                cdl.countDown();
            }
            return resultData;
        }

        /**
         * 批量包装请求参数
         * @param imageDatas
         * @param paramKey
         * @param templateNumber
         * @return
         */
        private List<HttpEntity> batchWrapRequestParam(List<String> imageDatas, String paramKey, String templateNumber) {
            // One HTTP entity per page image, all built by setEntity with the same field name and
            // template.
            List<HttpEntity> list = new ArrayList<>(imageDatas.size());
            for(String imageData:imageDatas){
                list.add(setEntity(paramKey,imageData,templateNumber));
            }
            return list;
        }

        /**
         * 批量请求算法
         * @param splitNum
         * @param list
         * @param templateNumber
         * @param requestType
         * @param traceId
         * @return
         * @throws Exception
         */
        private AlgoResultData batchRequestAlgo(int splitNum, List<HttpEntity> list, String templateNumber, int requestType, String traceId)throws Exception {
            // Requests pages one at a time and builds a JSON array of OcrGTPresetVO, one per page,
            // using only the first item of each page's result. Numbers start at splitNum times
            // PDF_SPLIT_SIZE and rise by one, e.g. chunk 2 with split size 10 numbers its pages
            // 20, 21, 22. The first failing page stops the chunk and returns its code and
            // description with empty data.
            AlgoResultData resultData = new AlgoResultData();
            resultData.setErrorCode(0);
            resultData.setRequestId(traceId);

            if (list==null || list.isEmpty()) {
                resultData.setData("");
                resultData.setDescription("请求成功");
                return resultData;
            }
            for(HttpEntity httpEntity : list){
                AlgoResultData result = requestAlgo(templateNumber, traceId, httpEntity, requestType);
                if (result==null || result.getErrorCode()!=0){
                    wrapErrorRequest(resultData, result);
                    return resultData;
                }
                //获取识别结果
                JSONArray objectArr = JSON.parseArray(String.valueOf(result.getData()));
                //设置页码数
                OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
                // The gathered data is parsed from its text form on each page; the unset data of
                // the first page yields null here, which the next check treats as the first page.
                JSONArray totalArr = JSON.parseArray(String.valueOf(resultData.getData()));
                //首条按分片序号计算页码，其余在上一条页码基础上加1
                if (totalArr==null) {
                    totalArr = new JSONArray();
                    gtPresetVO.setPageNumber(splitNum * OcrServiceImpl.PDF_SPLIT_SIZE);
                }else{
                    OcrGTPresetVO oldGTPPresetVO = JSON.parseObject(String.valueOf(totalArr.get(totalArr.size() - 1)), OcrGTPresetVO.class);
                    int pageNumber = oldGTPPresetVO.getPageNumber();
                    gtPresetVO.setPageNumber(pageNumber + 1);
                }
                totalArr.add(gtPresetVO);
                resultData.setData(totalArr);
            }
            return resultData;
        }

        /**
         * Copies the failing code and description, or uses 40000 and a retry message when the
         * result is null.
         */
        private void wrapErrorRequest(AlgoResultData resultData, AlgoResultData result) {
            resultData.setErrorCode(result != null ? result.getErrorCode() : 40000);
            resultData.setData("");
            resultData.setDescription(result !=null?  result.getDescription() : "请求失败，请稍后再试。");
        }

    }


    /**
     * 获取压缩后的base64
     * @param inputStream
     * @param validExcept
     * @return
     * @throws IOException
     */
    private String zipImageForBase64(InputStream inputStream, boolean validExcept) throws IOException {
        // Compresses the image stream and returns it as base64; validExcept is passed to the
        // compression helper, true for direct images and false for rendered PDF pages.
        try(InputStream zipImageInputStream = OcrControlUtils.getZipImageInputStream(inputStream, validExcept)) {
            return OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
        }
    }


    /**
     * 校验入参
     * @param invokeType
     * @param businessObject
     * @param templateNumber
     * @param imageData
     * @return
     */
    private AlgoResultData validParams(String invokeType, String businessObject,
                                       String templateNumber, String imageData) {
        // Wraps the first validation message in a 40002 result under the context trace id; null
        // means the input passed.
        String message = getValidMessage(invokeType, businessObject, templateNumber, imageData);
        if (StringUtils.isNotEmpty(message)) {
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }


    /**
     * 获取校验结果
     * @param invokeType
     * @param businessObject
     * @param templateNumber
     * @param imageData
     * @return
     */
    private String getValidMessage(String invokeType, String businessObject,
                                   String templateNumber, String imageData) {
        // Checks run in order and the first failure wins: business object present and known to
        // metadata (skipped for type C), then template number, then image data.
        if (!"C".equals(invokeType)){
            if (StringUtils.isEmpty(businessObject)) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrServiceImp_07",
                        APPID);
            }
            MainEntityType entityType = null;
            try {
                entityType = MetadataServiceHelper.getDataEntityType(businessObject);
            }catch (Exception e){
                return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ",
                        "OcrServiceImp_08", APPID);
            }
            if (entityType==null) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ",
                        "OcrServiceImp_08", APPID);
            }
        }
        if (StringUtils.isEmpty(templateNumber)) {
            return ResManager.loadKDString("参数:templateNumber 模板编码 为空 ", "OcrServiceImp_09",
                    APPID);
        }
        if (StringUtils.isEmpty(imageData)) {
            return ResManager.loadKDString("参数:imageData 图片Base64 为空 ", "OcrServiceImp_10", APPID);
        }
        return null;
    }


    /**
     * 获取算法结果请求
     * @param paramKey
     * @param imageData
     * @param templateNumber
     * @param traceId
     * @return
     * @throws Exception
     */
    private AlgoResultData httpAlgo(String paramKey, String imageData, String templateNumber, String traceId, int requestType) throws Exception {
        // Single-request path shared by images, first-page PDFs and original PDFs.
        HttpEntity httpEntity=setEntity(paramKey, imageData, templateNumber);
        return requestAlgo(templateNumber, traceId, httpEntity,requestType);
    }


    /**
     * 设置HTTPEntity
     * @param paramKey
     * @param imageData
     * @param templateNumber
     * @return
     */
    private HttpEntity setEntity(String paramKey, String imageData, String templateNumber) {
        // Picks the body form by field name: form-encoded imageData; form-encoded imageBase64 for
        // ocrGeneral and bankTicket; imageBase64 plus ocrId for custom templates; a multipart
        // upload for file; form-encoded imageData for bank; and cardSide plus imageData for the
        // two card sides. An unrecognized key returns null.
        HttpEntity httpEntity=null;
        if ("imageData".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, paramKey);
        } else if ("ocrGeneral".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, "imageBase64");
        } else if ("file".equals(paramKey)) {
            InputStream in = null;
            try {
                in = OcrControlUtils.getByteArrayInputStreamByBase64(imageData);
                httpEntity = getHttpEntity(in, paramKey);
            } finally {
                StreamHandleUtils.closeResource(in);
            }
        } else if ("imageBase64".equals(paramKey)) {//自定义模板需要增加ocrId参数
            httpEntity = getHttpEntity(imageData, paramKey,templateNumber);
        } else if ("bank".equals(paramKey)) {
            List<NameValuePair> list = new ArrayList<>(3);
            list.add(new BasicNameValuePair("imageData", imageData));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        } else if ("BACK".equals(paramKey) || "FRONT".equals(paramKey)) {
            List<NameValuePair> list = new ArrayList<>(3);
            list.add(new BasicNameValuePair("cardSide", paramKey));
            list.add(new BasicNameValuePair("imageData", imageData));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        } else if ("bankTicket".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, "imageBase64");
        }
        return httpEntity;
    }


    /**
     * 请求算法推理结果
     * @param templateNumber
     * @param traceId
     * @param httpEntity
     * @param requestType
     * @return
     * @throws Exception
     */
    private AlgoResultData requestAlgo(String templateNumber, String traceId, HttpEntity httpEntity, int requestType) throws Exception {
        // The endpoint comes from AlgoApiEnum by template number, falling back to the generic
        // recognize path when there is no mapping; OcrDistinguisUtils then parses the response
        // according to template and request type.
        String api = AlgoApiEnum.getValue(templateNumber);// 按模板编码获取api路径
        if (StringUtils.isEmpty(api)) {
            api = "/template/recognize";//默认api地址
        }
        long beginMillis= System.currentTimeMillis();
        logger.info("开始请求算法。。。" + beginMillis);
        String respStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(api, httpEntity,traceId);
        logger.info("结束算法请求...耗时：" + (System.currentTimeMillis() - beginMillis));
        logger.info(traceId + " traceId-视觉识别开放平台API调用 结束- templateNumber:" + templateNumber+" - api:"+api);
        return OcrDistinguisUtils.getAlgoResultData(templateNumber, requestType, respStr);
    }


    /**
     * 自定义模版校验：模板不存在或未发布时返回错误结果
     * @param templateNumber 模板编码
     * @param traceId 本次产生的流水号ID
     */
    public AlgoResultData valiadCustomTemplate(String templateNumber, String traceId){
        // Looks the template up through the object cache; answers 40003 when it is missing or its
        // algoid is empty, and null when it can be used.
        DynamicObject template = OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber);
        if (template != null) {
            String ocrId = template.getString("algoid");
            if(StringUtils.isEmpty(ocrId)){
                String message = ResManager.loadKDString(templateNumber + " 自定义模板未发布,请先发布。",
                        "OcrServiceImp_11", APPID);
                return new AlgoResultData(traceId, 40003, message,null);
            }
        } else {
            String message = ResManager.loadKDString(templateNumber + " 自定义模板不存在。",
                    "OcrServiceImp_12", APPID);
            return new AlgoResultData(traceId, 40003, message,null);
        }
        return null;
    }

    /**
     * 保存苍穹-api 调用的记录
     * @param businessObject 调用来源
     * @param templateNumber 模板编码
     * @param resultData 识别的结果
     */
    public void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType, long callTime) {
        // Writes one cvp_api_invoke_info row per call; a missing template is stored as id 0 with
        // an empty name, and the business display name is read from metadata, so businessObject
        // must name a known entity.
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
        RequestContext rc = RequestContext.get();
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", resultData.getErrorCode());
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template!=null? template.getPkValue():0);
        apiInfo.set("templatename", template!=null? template.getString("name"):"");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);//调用类型
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 组装http请求实体
     * @return
     */
    public HttpEntity getHttpEntity(String imageData,String keyParam,String templateNumber){
        // Puts ocrId from the template's algoid before the payload when a template number is
        // given; the two-argument form passes null so only the payload is sent.
        List<NameValuePair> list = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(templateNumber)){
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            String ocrId = template.getString("algoid");
            list.add(new BasicNameValuePair("ocrId", ocrId));
        }
        list.add(new BasicNameValuePair(keyParam, imageData));
        return new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
    }

    /**
     * 组装http请求实体
     * @return
     */
    public HttpEntity getHttpEntity(String imageData,String base64 ){
        return getHttpEntity(imageData, base64,null);
    }


    /**
     * 组装http请求实体
     * @return
     */
    public static HttpEntity getHttpEntity(InputStream fileIn,String paramName){
        // Multipart body whose single part is the stream, named with the current time in
        // milliseconds plus .png whatever the real content is.
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        InputStreamBody bin = new InputStreamBody(fileIn,new Date().getTime()+".png");
        multipartEntityBuilder.addPart(paramName, bin);
        return multipartEntityBuilder.build();
    }


}
