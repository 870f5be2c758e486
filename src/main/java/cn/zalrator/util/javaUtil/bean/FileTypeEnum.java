/*
 * Identifies a file type from the lowercase hex text of a file's first bytes by testing each
 * constant's compiled regex against the start of that text, and groups the constants into four
 * kinds. getFileTypeByHeader tries the constants in declaration order and returns the first match,
 * so that order decides any overlap.
 */
package cn.zalrator.util.javaUtil.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * @ClassName: FileTypeEnum
 * @Description: 文件类型及其文件头(小写十六进制前缀，"."为任意一位，用于RIFF、ftyp等在固定偏移处区分的格式)
 */
public enum FileTypeEnum {

    JPEG("ffd8ff", 1),
    PNG("89504e470d0a1a0a", 1),
    GIF("474946383[79]61", 1),
    BMP("424d", 1),
    TIFF("(49492a00|4d4d002a)", 1),

    FLV("464c5601", 2),
    /** MKV、WebM */
    MKV("1a45dfa3", 2),
    MPEG("000001b[a3]", 2),
    /** WMV、ASF */
    WMV("3026b2758e66cf11", 2),
    /** MP4、MOV：第4字节起为ftyp */
    MP4("........66747970", 2),
    /**
     * Shares its first eight hex characters with WAV and differs only after the eight wildcards,
     * so at least 24 hex characters, 12 bytes, are needed for either to match.
     */
    AVI("52494646........41564920", 2),

    PDF("255044462d", 3),
    /** doc、xls等OLE2复合文档 */
    OLE2("d0cf11e0a1b11ae1", 3),
    RTF("7b5c727466", 3),

    MP3("(494433|fff[23ab])", 4),
    WAV("52494646........57415645", 4),
    MIDI("4d546864", 4),
    FLAC("664c6143", 4);

    private final Pattern header;

    /**
     * 1图片 2视频 3文档 4音频
     */
    private final int kind;

    FileTypeEnum(String header, int kind) {
        this.header = Pattern.compile(header);
        this.kind = kind;
    }

    /**
     * @param hex 文件开头字节的小写十六进制
     * @Description: 按文件头识别类型，无法识别时返回null
     */
    public static FileTypeEnum getFileTypeByHeader(String hex) {
        if (hex == null) {
            return null;
        }
        for (FileTypeEnum type : values()) {
            // lookingAt anchors at the start but allows trailing text, so passing more bytes than
            // a pattern needs is fine while too few fail; an empty string matches no constant.
            if (type.header.matcher(hex).lookingAt()) {
                return type;
            }
        }
        return null;
    }

    public static List<FileTypeEnum> pictureTypes() {
        return types(1);
    }

    public static List<FileTypeEnum> videoTypes() {
        return types(2);
    }

    public static List<FileTypeEnum> docTypes() {
        return types(3);
    }

    public static List<FileTypeEnum> audiosTypes() {
        return types(4);
    }

    /**
     * Builds a new list on each call, in declaration order.
     */
    private static List<FileTypeEnum> types(int kind) {
        List<FileTypeEnum> result = new ArrayList<>();
        for (FileTypeEnum type : values()) {
            if (type.kind == kind) {
                result.add(type);
            }
        }
        return result;
    }
}
