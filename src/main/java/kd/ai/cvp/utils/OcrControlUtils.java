/*
 * Helpers used around recognition calls: load a record by its number, convert between base64 and
 * streams, shrink large images, cut or render PDFs with PDFBox, and save one API invocation
 * record. The stream methods read their input fully into memory and return new in-memory streams.
 * PDF pieces from splitPdfNew go to LocalTempFileCache and are found again by the returned ids.
 */
package kd.ai.cvp.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.ai.cvp.common.OcrCommon;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 识别控制工具：模板查询、base64 与流转换、图片压缩、PDF 拆分与转图片、调用记录
 */
public final class OcrControlUtils {

    private static final Log logger = LogFactory.getLog(OcrControlUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    /** 图片长边的最大像素 */
    private static final int MAX_IMAGE_SIDE = 2048;

    /** PDF 页面转图片的分辨率 */
    private static final float RENDER_DPI = 150f;

    private OcrControlUtils() {
    }

    /**
     * 按编码查询单据，不存在时返回 null
     */
    public static DynamicObject getObjCacheByNumber(String entity, String number) {
        // An empty number returns null without querying, the same result as a number that matches
        // no record.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 按编码查询绑定的单据，不存在时返回 null
     */
    public static DynamicObject getBindingObjCacheByNumber(String entity, String number) {
        return getObjCacheByNumber(entity, number);
    }

    /**
     * base64（允许换行）解码为字节流，非法 base64 时抛出参数错误
     */
    public static InputStream getByteArrayInputStreamByBase64(String base64) {
        if (base64 == null) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
        try {
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet; bad padding or length still throws IllegalArgumentException, which is
            // mapped to the parameter error.
            return new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            logger.error("base64 解码失败", e);
            throw new KDBizException(OcrCommon.ResCode.get_param_error());
        }
    }

    /**
     * 读取流的全部字节并转为 base64
     */
    public static String getFileBase64ByIO(InputStream in) throws IOException {
        return Base64.getEncoder().encodeToString(StreamHandleUtils.copyStream(in));
    }

    /**
     * 图片压缩：长边超过 2048 像素时等比缩小并转为 JPEG，否则原样返回；
     * 无法读取的图片在 validExcept 为 true 时抛出 40002，否则原样返回
     */
    public static InputStream getZipImageInputStream(InputStream in, boolean validExcept) throws IOException {
        // The input is read fully once so the same bytes can be decoded and, when no scaling is
        // needed or possible, returned unchanged.
        byte[] bytes = StreamHandleUtils.copyStream(in);
        BufferedImage image;
        try {
            // ImageIO.read returns null when no registered reader accepts the data, so null and an
            // IOException are handled alike.
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            logger.warn("图片读取失败", e);
            image = null;
        }
        if (image == null) {
            if (validExcept) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("图片无法读取，请检查文件是否为有效的图片后重试。", "OcrControlUtils_001", APPID)));
            }
            return new ByteArrayInputStream(bytes);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int longer = Math.max(width, height);
        if (longer <= MAX_IMAGE_SIDE) {
            return new ByteArrayInputStream(bytes);
        }
        // Example: 4000x3000 gives scale 2048/4000 = 0.512 and a 2048x1536 result; a 2048x2048
        // image is returned as is.
        double scale = (double) MAX_IMAGE_SIDE / longer;
        // Math.max keeps a very thin image valid: 10000x2 scales the short side to 0.41, which
        // rounds to 0 and is raised to 1.
        int newWidth = Math.max(1, (int) Math.round(width * scale));
        int newHeight = Math.max(1, (int) Math.round(height * scale));
        // TYPE_INT_RGB has no alpha, matching the JPEG output, which is why the canvas is filled
        // before drawing.
        BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        try {
            // 透明区域以白色填充
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, newWidth, newHeight);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, newWidth, newHeight, null);
        } finally {
            g.dispose();
        }
        logger.info("图片压缩：{}x{} -> {}x{}", width, height, newWidth, newHeight);
        // Only scaled images change format; smaller ones keep their original encoding.
        return new ByteArrayInputStream(writeImage(scaled, "jpg"));
    }

    /**
     * 取 PDF 首页，生成只含首页的新 PDF
     */
    public static InputStream getPDFFirstInputStream(InputStream in) throws IOException {
        try (PDDocument document = PDDocument.load(in)) {
            // Pages are removed from the end until one remains; a document with no pages is saved
            // unchanged.
            while (document.getNumberOfPages() > 1) {
                document.removePage(document.getNumberOfPages() - 1);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * PDF 每页按 150 DPI 渲染为 PNG 图片流，按页序返回
     */
    public static List<InputStream> getImageInputStreamsByPdfInputStream(InputStream in) throws IOException {
        List<InputStream> images = new ArrayList<>();
        try (PDDocument document = PDDocument.load(in)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // Every page is rendered and held in memory as PNG bytes, so memory grows with the
                // page count; a document with no pages gives an empty list.
                BufferedImage image = renderer.renderImageWithDPI(i, RENDER_DPI, ImageType.RGB);
                images.add(new ByteArrayInputStream(writeImage(image, "png")));
            }
        }
        return images;
    }

    /**
     * 按 size 页拆分 PDF，每份以 id_序号 保存到本地临时文件，按顺序返回各份 id
     */
    public static List<String> splitPdfNew(InputStream in, String id, int size) throws IOException {
        List<String> ids = new ArrayList<>();
        try (PDDocument document = PDDocument.load(in)) {
            Splitter splitter = new Splitter();
            // Example: 25 pages with size 10 gives three pieces of 10, 10 and 5 pages, saved as
            // id_0, id_1 and id_2.
            splitter.setSplitAtPage(size);
            List<PDDocument> pieces = splitter.split(document);
            for (int i = 0; i < pieces.size(); i++) {
                // Each piece is closed after it is saved, and a file left by an earlier split with
                // the same id and index is overwritten.
                try (PDDocument piece = pieces.get(i)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    piece.save(out);
                    ids.add(LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(out.toByteArray()), id + "_" + i));
                }
            }
        }
        return ids;
    }

    /**
     * 保存一条 API 调用记录（cvp_api_invoke_info），含备注
     */
    public static void saveApiInfo(String status, int errorCode, long templateId, String templateName, long callTime,
                                   RequestContext rc, String callObjectId, Object remark) {
        String callObjectName;
        try {
            // If the name lookup fails for any reason, the id itself is stored as the name so the
            // record is still saved.
            callObjectName = MetadataServiceHelper.getDataEntityType(callObjectId).getDisplayName().getLocaleValue();
        } catch (Exception e) {
            logger.warn("获取业务对象名称失败：{}", callObjectId, e);
            callObjectName = callObjectId;
        }
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", templateId);
        apiInfo.set("templatename", templateName);
        apiInfo.set("callobjectid", callObjectId);
        apiInfo.set("callobjectname", callObjectName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", status);
        // String.valueOf turns a null remark into the text "null".
        apiInfo.set("remark", String.valueOf(remark));
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    private static byte[] writeImage(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false rather than throwing when no writer handles the format, so
        // that case is turned into an IOException here.
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no image writer for " + format);
        }
        return out.toByteArray();
    }
}
