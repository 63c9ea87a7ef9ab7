/*
 * Shared helpers for the vision service: checking temporary files by type, size and page count;
 * rendering layout tables as markdown; linking task ids to license keys in a distributed cache for
 * one day; and building prompts and request parameters for large model extraction. File checks
 * read the whole file into memory, take the type from the name's extension and count pages per
 * format. getFieldParam groups a plan's fields through buildCommonParams, and createLLMTask places
 * that text and the document into a fixed prompt and dispatches it with the callback from
 * buildCallBackParam.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * @describe:视觉识别公共工具：文件校验、markdown表格、任务与许可key关联、大模型提取参数与任务
 */
public class CommonUtil {
    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    private static final String APPID = "ai-cvp-mservice";
    /**
     * Cache keys are this prefix followed by the task id, e.g. cvp_task_key_123.
     */
    private static final String TASK_KEY_PREFIX = "cvp_task_key_";
    private static final int ONE_DAY_SECONDS = 86400;
    /**
     * Image extensions count as a single page without their content being read.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp");
    /** OFD 每页一个内容文件，如 Doc_0/Pages/Page_0/Content.xml */
    private static final Pattern OFD_PAGE = Pattern.compile("^/?Doc_[^/]+/Pages/Page_[^/]+/Content\\.xml$");
    /**
     * Its three %s slots are filled in order by createLLMTask with the document description, the
     * field prompt text and the document fragments; the reply must be JSON holding a non-table
     * object and a table object, with not found and [] for misses.
     */
    private static final String FIRST_EXTRACT_PROMPT = "我需要从一份文档中提取信息，文档说明：%s\n"
            + "请慎重思考，按要求从下面拆分好的文档片段中提取以下字段：\n%s\n"
            + "输出要求：\n"
            + "1.用标准的json输出，只输出json\n"
            + "2.json包含两个key：\"非表格字段\"和\"表格字段\"\n"
            + "3.\"非表格字段\"的值是一个对象，key为每个非表格字段的字段名称，value请您根据每个字段的“描述与提取要求”总结并按照“输出结果要求”输出，"
            + "如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"\n"
            + "4.\"表格字段\"的值是一个对象，key为表格名称，value为该表格的行数组，每行是一个以该表格各字段名称为key的对象；没有提取到的表格输出空数组[]\n"
            + "输出结果示例:\n\n{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n"
            + "\"表格字段\": {\n\"商品明细\": [\n{\"名称\": \"xx\", \"数量\": \"1\"}\n]\n}\n}\n"
            + "拆分好的文档片段：\n%s";

    /**
     * 校验本地临时文件的类型
     * @param localId LocalTempFileCache 中的文件id
     * @param types 允许的类型，逗号分隔
     */
    public static void validFileType(String localId, String types) {
        // try-with-resources closes the cached stream on every path; an IOException while reading
        // or closing is logged and becomes a 40002 parameter error.
        try (InputStream in = LocalTempFileCache.getInputStream(localId)) {
            checkFileType(in, types);
        } catch (IOException e) {
            logger.error("读取临时文件失败：{}", localId, e);
            throw paramError(ResManager.loadKDString("文件读取失败，请检查后重试。", "CommonUtil_001", APPID));
        }
    }

    /**
     * 校验临时文件缓存中文件的类型
     * @param url 临时文件url
     * @param types 允许的类型，逗号分隔
     */
    public static void validFileTypeByCommonCache(String url, String types) {
        // The cache stream is wrapped in a BufferedInputStream, and closing the wrapper also
        // closes it.
        InputStream cacheIn = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        try (InputStream in = new BufferedInputStream(cacheIn)) {
            checkFileType(in, types);
        } catch (IOException e) {
            logger.error("读取临时文件失败：{}", url, e);
            throw paramError(ResManager.loadKDString("文件读取失败，请检查后重试。", "CommonUtil_001", APPID));
        }
    }

    /**
     * A non-empty message from StreamHandleUtils.validFileType means rejection; it is only logged,
     * and the user sees the list of allowed types instead.
     */
    private static void checkFileType(InputStream in, String types) throws IOException {
        String message = StreamHandleUtils.validFileType(in, types);
        if (StringUtils.isNotEmpty(message)) {
            logger.info("文件类型校验不通过：{}", message);
            throw paramError(String.format(ResManager.loadKDString("文件类型不支持，仅支持%s格式的文件。", "CommonUtil_002", APPID), types));
        }
    }

    /**
     * 校验临时文件的类型、大小、页数和页码参数
     * @param tempUrl 临时文件url
     * @param fileName 文件名，按扩展名判断类型
     * @param pageList 可选页码，如 "1,3"
     * @param types 允许的类型，逗号分隔
     * @param maxSize 最大字节数
     * @param maxPages 最大页数
     * @return 待处理的页数（有页码参数时为其个数），fileId 为空
     */
    public static AlgoPageNumAndFileIdVO fileValid(String tempUrl, String fileName, String pageList, String types, long maxSize, int maxPages) {
        // The suffix is the text after the last dot, lowercased, so Report.PDF gives pdf; a name
        // without a dot would give the whole name, but the next check rejects it.
        String suffix = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        // Allowed types are lowercased and split on commas without trimming, so "pdf, docx" admits
        // pdf but not docx.
        if (fileName == null || !fileName.contains(".") || !Arrays.asList(types.toLowerCase(Locale.ROOT).split(",")).contains(suffix)) {
            throw paramError(String.format(ResManager.loadKDString("文件类型不支持，仅支持%s格式的文件。", "CommonUtil_002", APPID), types));
        }
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        byte[] bytes;
        try {
            // The whole file is copied into memory before the size check, and the stream is closed
            // even when copying fails.
            bytes = StreamHandleUtils.copyStream(in);
        } finally {
            StreamHandleUtils.closeResource(in);
        }
        if (bytes.length > maxSize) {
            // The limit is shown in whole megabytes by integer division: 10485760 bytes shows 10,
            // and 15000000 shows 14.
            throw paramError(String.format(ResManager.loadKDString("文件大小超过限制，最大支持%sMB。", "CommonUtil_003", APPID), maxSize / 1024 / 1024));
        }
        int pages;
        try {
            pages = getPageCount(suffix, bytes);
        } catch (IOException | RuntimeException e) {
            logger.error("获取文件页数失败：{}", fileName, e);
            throw paramError(ResManager.loadKDString("获取文件页数失败，请检查文件是否完好。", "CommonUtil_004", APPID));
        }
        if (pages > maxPages) {
            throw paramError(String.format(ResManager.loadKDString("文件页数超过限制，最多支持%s页。", "CommonUtil_005", APPID), maxPages));
        }
        AlgoPageNumAndFileIdVO vo = new AlgoPageNumAndFileIdVO();
        // With a page list, the number of listed pages is returned instead of the file's page
        // count, so "1,3" on a 5-page file gives 2.
        vo.setPageNum(StringUtils.isEmpty(pageList) ? pages : countPageList(pageList, pages));
        return vo;
    }

    private static int getPageCount(String suffix, byte[] bytes) throws IOException {
        if (IMAGE_TYPES.contains(suffix)) {
            return 1;
        }
        int pages;
        switch (suffix) {
            case "pdf":
                pages = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(new ByteArrayInputStream(bytes));
                // A result below 1 from the buffer-based counter falls back to a full PDFBox load.
                return pages < 1 ? validOrGetPdfNum(new ByteArrayInputStream(bytes)) : pages;
            case "docx":
                try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes))) {
                    // For docx the page count comes from the extended document properties saved
                    // with the file, not from a layout pass.
                    pages = doc.getProperties().getExtendedProperties().getUnderlyingProperties().getPages();
                }
                break;
            case "doc":
            // wps files are read with the same HWPF parser as doc files.
            case "wps":
                try (HWPFDocument doc = new HWPFDocument(new ByteArrayInputStream(bytes))) {
                    SummaryInformation info = doc.getSummaryInformation();
                    // A missing summary gives 0, which the final Math.max raises to 1.
                    pages = info == null ? 0 : info.getPageCount();
                }
                break;
            case "ofd":
                pages = getOfdPageCount(bytes);
                break;
            default:
                throw new IOException("unsupported type " + suffix);
        }
        // Office and OFD counts below 1 are reported as one page; PDF returns earlier and is not
        // clamped.
        return Math.max(1, pages);
    }

    private static int getOfdPageCount(byte[] bytes) throws IOException {
        int pages = 0;
        // An OFD file is a zip archive; each entry whose name matches OFD_PAGE counts as one page,
        // and only entry names are read.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (OFD_PAGE.matcher(entry.getName()).matches()) {
                    pages++;
                }
            }
        }
        return pages;
    }

    private static int countPageList(String pageList, int pages) {
        // Each item must be an integer from 1 to the page count; an unparsable item is mapped to 0
        // so it fails the range check.
        String[] items = pageList.split(",");
        for (String item : items) {
            int page;
            try {
                page = Integer.parseInt(item.trim());
            } catch (NumberFormatException e) {
                page = 0;
            }
            if (page < 1 || page > pages) {
                throw paramError(String.format(ResManager.loadKDString("页码参数不正确，页码须为1到%s之间的整数，以英文逗号分隔。", "CommonUtil_006", APPID), pages));
            }
        }
        // Duplicates count each time, so "2,2" returns 2.
        return items.length;
    }

    private static KDBizException paramError(String message) {
        return new KDBizException(new ErrorCode("40002", message));
    }

    /**
     * 用PDFBox获取pdf页数
     */
    public static int validOrGetPdfNum(InputStream in) throws IOException {
        // Loads the whole PDF with PDFBox; a file that cannot be parsed raises IOException.
        try (PDDocument doc = PDDocument.load(in)) {
            return doc.getNumberOfPages();
        }
    }

    /**
     * 把版面数据中的表格转成markdown表格
     * @param firstRowHeader 首行是否作为表头
     * @param vo 版面数据
     * @return markdown文本，无表格时为空串
     */
    public static String buildMarkDownTab(boolean firstRowHeader, DocTotalRecLayoutDataVO vo) {
        PicAndPdfTableVO table = vo == null ? null : vo.getTable();
        List<List<String>> rows = table == null ? null : table.getRows();
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        // The width is the length of the longest row, so every rendered row has the same number of
        // cells; a null row counts as zero cells.
        int width = 0;
        for (List<String> row : rows) {
            width = Math.max(width, row == null ? 0 : row.size());
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            lines.add(markdownRow(rows.get(i), width));
            // The --- separator row goes right after the first row only when that row is the
            // header; without it the text has no markdown header line.
            if (i == 0 && firstRowHeader) {
                lines.add(markdownRow(Collections.nCopies(width, "---"), width));
            }
        }
        // Rows are joined with single newlines and no trailing newline, e.g. [[a,b],[c]] with a
        // header gives | a | b |, then | --- | --- |, then | c |  |.
        return String.join("\n", lines);
    }

    private static String markdownRow(List<String> cells, int width) {
        StringBuilder sb = new StringBuilder("|");
        for (int i = 0; i < width; i++) {
            // Missing and null cells become empty strings, so short rows are padded to the width.
            String cell = cells != null && i < cells.size() && cells.get(i) != null ? cells.get(i) : "";
            // Pipes are escaped and every line break becomes a space, so one cell cannot split the
            // row.
            sb.append(' ').append(cell.replace("|", "\\|").replaceAll("\r\n|\r|\n", " ")).append(" |");
        }
        return sb.toString();
    }

    /**
     * 关联任务id与许可key，保存一天
     */
    public static void setTaskIdAndTraceIdRelation(String taskId, String key) {
        // The key is stored in the ai-cvp distributed cache under TASK_KEY_PREFIX plus the task
        // id, the same key getTaskKey reads.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp").put(TASK_KEY_PREFIX + taskId, key, ONE_DAY_SECONDS);
    }

    /**
     * 获取任务id关联的许可key，没有时为null
     */
    public static String getTaskKey(String taskId) {
        Object key = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp").get(TASK_KEY_PREFIX + taskId);
        return key == null ? null : key.toString();
    }

    /**
     * 构建字段的提示词：字段名称、描述与提取要求、输出结果要求
     */
    public static String buildCommonParams(List<DynamicObject> fields) {
        List<String> blocks = new ArrayList<>();
        for (DynamicObject field : fields) {
            // Each field becomes three labelled lines, with missing values as empty text; blocks
            // are joined by single newlines, so an empty list gives an empty string.
            blocks.add("字段名称：" + nullToEmpty(field.getString("llmextractfield")) + "\n"
                    + "描述与提取要求：" + nullToEmpty(field.getString("llmexdescription")) + "\n"
                    + "输出结果要求：" + nullToEmpty(field.getString("llmoutput")));
        }
        return String.join("\n", blocks);
    }

    /**
     * 构建方案全部大模型字段的提示词，表格字段按表格名称分组
     */
    public static String getFieldParam(DynamicObject plan) {
        List<DynamicObject> commonFields = new ArrayList<>();
        // LinkedHashMap keeps tables in the order their first field appears in the entry
        // collection.
        Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
        for (DynamicObject field : plan.getDynamicObjectCollection("llmentryentity")) {
            String tabName = field.getString("llmtabname");
            if (StringUtils.isEmpty(tabName)) {
                commonFields.add(field);
            } else {
                tables.computeIfAbsent(tabName, k -> new ArrayList<>()).add(field);
            }
        }
        // Plain fields come first, then each table's name line followed by its field blocks:
        // fields A, then B and C of table T, give A's block, the T line, then B's and C's blocks.
        List<String> parts = new ArrayList<>();
        if (!commonFields.isEmpty()) {
            parts.add(buildCommonParams(commonFields));
        }
        for (Map.Entry<String, List<DynamicObject>> table : tables.entrySet()) {
            parts.add("表格名称：" + table.getKey());
            parts.add(buildCommonParams(table.getValue()));
        }
        return String.join("\n", parts);
    }

    /**
     * 构建AI能力中心的模型请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt, String service) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "user");
        message.put("content", prompt);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("model", service);
        // The request is always streamed and holds exactly one user message carrying the whole
        // prompt.
        params.put("stream", true);
        params.put("messages", Collections.singletonList(message));
        return params;
    }

    /**
     * 本服务的大模型流式结果回调
     */
    public static Map<String, String> buildCallBackParam() {
        // Points back to llmStreamResponseHandler of OcrService, so streamed output is delivered
        // to that interface method.
        Map<String, String> callback = new LinkedHashMap<>();
        callback.put("cloudId", "ai");
        callback.put("appId", "cvp");
        callback.put("serviceName", "OcrService");
        callback.put("methodName", "llmStreamResponseHandler");
        return callback;
    }

    /**
     * 创建首次大模型提取任务
     * @param varParams docDescription、fieldParam、docWord
     * @return AI能力中心的任务id
     */
    @SuppressWarnings("unchecked")
    public static String createLLMTask(Map<String, String> varParams) {
        // Missing entries are formatted as empty text rather than as null.
        String prompt = String.format(FIRST_EXTRACT_PROMPT, nullToEmpty(varParams.get("docDescription")),
                nullToEmpty(varParams.get("fieldParam")), nullToEmpty(varParams.get("docWord")));
        // Prompts of up to 25000 characters go to the 32K model and longer ones to the 128K model,
        // so 25001 characters selects DOUBAO_PRO_128K.
        String service = prompt.length() <= 25000 ? "DOUBAO_PRO_32K" : "DOUBAO_PRO_128K";
        // asyncService takes the callback description, then the model name, then the request JSON,
        // in that order.
        Object[] objects = new Object[]{buildCallBackParam(), service, JSON.toJSONString(buildReqParam(prompt, service))};
        logger.info("创建大模型提取任务，模型：{}，提示词长度：{}", service, prompt.length());
        Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService", objects);
        if (resultMap != null) {
            String errorCode = resultMap.get("errorCode");
            // Success is the string errorCode "0", and the returned id is the task id in the AI
            // capability center.
            if ("0".equals(errorCode)) {
                return resultMap.get("id");
            }
            String message = resultMap.get("message");
            logger.error("error:{},message:{}", errorCode, message);
            throw new KDBizException(new ErrorCode(errorCode, message));
        }
        logger.error("调用aicc创建大模型提取任务失败。");
        // A null reply is reported with code 403001.
        throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "CommonUtil_007", APPID)));
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
