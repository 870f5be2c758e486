/*
 * Static helpers for local files: detecting a file's type from its first 28 bytes, reading files
 * into bytes or strings, copying, renaming, deleting and editing files line by line. Stream inputs
 * are read fully into memory through IOUtil, which closes them. Copy, delete and change walk
 * directories recursively and consult the FileExecutor objects passed in, where doExec decides
 * which entries are visited and replace rewrites each text line. Path strings are normalised to
 * the platform separator before they are split, and most I/O failures come back as unchecked
 * RuntimeException.
 */
package cn.zalrator.util.javaUtil;

import cn.zalrator.util.javaUtil.bean.FileTypeEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    public static boolean isPicture(InputStream input) {
        // The whole stream is buffered and then closed by IOUtil, so the caller's stream is used
        // up after this call, as with every other stream overload here.
        byte[] but = IOUtil.inputToByte(input);
        return isPicture(but);
    }

    public static boolean isVideo(InputStream input) {
        byte[] but = IOUtil.inputToByte(input);
        return isVideo(but);
    }

    public static boolean isDoc(InputStream input) {
        byte[] but = IOUtil.inputToByte(input);
        return isDoc(but);
    }

    public static boolean isAudio(InputStream input) {
        byte[] but = IOUtil.inputToByte(input);
        return isAudio(but);
    }

    public static boolean isAudio(byte[] but) {
        // True when the detected type is in the audio set; getType throws for null or input under
        // 28 bytes rather than returning false, and the doc, video and picture checks behave the
        // same.
        return FileTypeEnum.audiosTypes().contains(getType(but));
    }

    public static boolean isDoc(byte[] but) {
        return FileTypeEnum.docTypes().contains(getType(but));
    }

    public static boolean isVideo(byte[] but) {
        return FileTypeEnum.videoTypes().contains(getType(but));
    }

    public static boolean isPicture(byte[] but) {
        return FileTypeEnum.pictureTypes().contains(getType(but));
    }

    public static FileTypeEnum getType(InputStream input) {
        byte[] but = IOUtil.inputToByte(input);
        return getType(but);
    }

    public static FileTypeEnum getType(byte[] but) {
        if (but == null || but.length < 28) {
            throw new RuntimeException("文件解析错误");
        }
        // Only the first 28 bytes form the header; they become a 56-character lowercase hex
        // string, two digits per byte, which FileTypeEnum maps to a type.
        byte[] data = new byte[28];
        for (int i = 0; i < data.length; i++) {
            data[i] = but[i];
        }
        String header = bytesToHexString(data);
        return FileTypeEnum.getFileTypeByHeader(header);
    }

    public static byte[] toByteArray(String filePath) {
        File file = new File(filePath);
        return toByteArray(file);
    }

    public static InputStream toInput(String filePath) {
        try {
            // The stream is opened here and handed to the caller, who must close it; a missing
            // file becomes an unchecked exception.
            return new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getFileName(String url) {
        // Forward slashes and doubled backslashes become the platform separator first, so
        // mixed-style paths split correctly.
        url = url.replace("/", File.separator).replace("\\\\", File.separator);
        // With no separator, lastIndexOf gives -1 and the whole string comes back; for "a/b/c.txt"
        // the result is "c.txt".
        return url.substring(url.lastIndexOf(File.separator) + 1);
    }

    public static String getSuffix(String url) {

        // Returns the text after the last dot, without the dot: "a.tar.gz" gives "gz", "name."
        // gives an empty string, and a name with no dot gives null.
        if (!url.contains(".")) return null;
        return url.substring(url.lastIndexOf(".") + 1);
    }

    /**
     * 进行文件的复制
     *
     * @param from        复制的原文件路径 即 绝对路径 包括文件名和后缀名
     * @param to          复制的目标文件路径 即绝对路径 包括文件名和后缀名
     * @param executors 文件过滤器 根据路径进行过滤
     */
    @SafeVarargs
    public static void copy(String from, String to, FileExecutor<?>... executors) {
        // Both paths are normalised so the later lastIndexOf(File.separator) calls and
        // concatenations see one separator style.
        from = from.replace("/", File.separator).replace("\\\\", File.separator);
        to = to.replace("/", File.separator).replace("\\\\", File.separator);
        File fromFile = new File(from);
        // A missing source is only logged and nothing is copied; copyWithString throws in the same
        // case.
        if (!fromFile.exists()) {
            LoggerUtil.error(FileUtil.class, "拷贝的源文件不存在 [ " + from + " ]");
            return;
        }
        if (fromFile.isDirectory()) {
            File dirFile = new File(to);
            if (!dirFile.exists()) dirFile.mkdirs();
            // A child is copied only if every filter's doExec returns true; &= does not
            // short-circuit, so all filters are still called for a rejected child, and the
            // top-level source is never filtered.
            for (File sonFile : fromFile.listFiles()) {
                boolean filterRresult = true;
                if (executors != null) {
                    for (FileExecutor<?> filter : executors) {
                        filterRresult &= filter.doExec(sonFile);
                    }
                }
                if (filterRresult) copy(from + File.separator + sonFile.getName(), to + File.separator + sonFile.getName(), executors);
            }
        } else {
            // A target ending in a separator names a directory: it is created and the source file
            // name is appended, so copying "x/a.txt" to "out/" writes "out/a.txt".
            if(to.lastIndexOf(File.separator) == (to.length()-1)){
                new File(to).mkdirs();
                to = to+fromFile.getName();
            }
            String parentDir = to.substring(0,to.lastIndexOf(File.separator));
            File dirFile = new File(parentDir);
            if(!dirFile.exists()) dirFile.mkdirs();
            try {
                FileInputStream in = new FileInputStream(fromFile);
                // save reads the source fully and closes the stream through IOUtil, then
                // overwrites the target byte for byte.
                save(in, new File(to));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 进行文件的复制
     *
     * @param from         复制的原文件路径 即 绝对路径 包括文件名和后缀名
     * @param to           复制的目标文件路径 即绝对路径 包括文件名和后缀名
     * @param executors 文件过滤器 根据路径进行过滤
     */
    public static void copyWithString(String from, String to, FileExecutor<?>... executors) {
        from = from.replace("/", File.separator).replace("\\\\", File.separator);
        to = to.replace("/", File.separator).replace("\\\\", File.separator);
        File fromFile = new File(from);
        if (!fromFile.exists()) {
            throw new RuntimeException("拷贝的源文件不存在 [ " + from + " ]");
        }
        if (fromFile.isDirectory()) {
            File dirFile = new File(to);
            if (!dirFile.exists()) dirFile.mkdirs();
            // Children are filtered as in copy, but each accepted file goes through
            // saveWithString, so text files get the executors' line replacements.
            for (File sonFile : fromFile.listFiles()) {
                boolean filterRresult = true;
                if (executors != null) {
                    for (FileExecutor<?> filter : executors) {
                        filterRresult &= filter.doExec(sonFile);
                    }
                }
                if (filterRresult){
                    // to gains a trailing separator once; later children find it already there, so
                    // each child path is to, one separator and the name.
                    to = (to.lastIndexOf(File.separator)==(to.length()-1))?to:to+File.separator;
                    copyWithString(from + File.separator + sonFile.getName(), to + sonFile.getName(), executors);
                }
            }
        } else {
            if(to.lastIndexOf(File.separator) == (to.length()-1)){
                new File(to).mkdirs();
                to = to+fromFile.getName();
            }
            String parentDir = to.substring(0,to.lastIndexOf(File.separator));
            File dirFile = new File(parentDir);
            if(!dirFile.exists()) dirFile.mkdirs();
            saveWithString(fromFile, new File(to), executors);
        }
    }

    public static void saveWithString(File from, File to, FileExecutor<?>... executors) {
        // The suffix is compared in lower case, so "PNG" and "png" both take the byte-copy branch;
        // a name without a dot is treated as text.
        String suffix = getSuffix(from.getName());
        suffix = (suffix == null) ? null : suffix.toLowerCase();
        switch (suffix == null ? "" : suffix){
            case "zip":
            case "rar":
            case "jar":
            case "war":
            case "jpg":
            case "png":
            case "gif":
                // Archives and images are copied as raw bytes rather than text lines; the
                // executors only act as directory filters there, so no replacement happens.
                copy(from.getAbsolutePath(), to.getAbsolutePath(), executors);
                break;
            default:
                BufferedReader in = null;
                BufferedWriter out = null;
                try {
                    in = new BufferedReader(new FileReader(from));
                    // FileReader and FileWriter use the platform default charset and newLine
                    // writes the platform line separator, so line endings may change; the first
                    // line is read before the writer opens, so an unreadable source leaves the
                    // target untouched.
                    String line = in.readLine();
                    out = new BufferedWriter(new FileWriter(to));
                    while (line != null) {
                        if (executors != null) {
                            // Executors run in order, each receiving the previous one's output; a
                            // line that comes out of the last one as null is not written.
                            for (FileExecutor<?> executor : executors) {
                                line = executor.replace(line, from, to);
                            }
                        }
                        if (line != null) {
                            out.append(line);
                            out.newLine();
                        }
                        line = in.readLine();
                    }
                    out.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    // The reader is closed first, so also when the writer could not be opened or fails
                    // to close.
                    if (in != null) {
                        try {
                            in.close();
                            if (out != null) out.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 保存文件到本地
     *
     * @param in     输入流
     * @param file 目标文件 这里直接包含文件名和后缀名
     */
    public static void save(InputStream in, File file) {
        FileOutputStream out = null;
        // The source is read (and closed) before the target is opened; a failure to open, write or
        // close the target is rethrown.
        try {
            // The whole source is held in memory, then FileOutputStream creates or truncates the
            // target.
            byte[] bytes = IOUtil.inputToByte(in);
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 将文件转为byte
     */
    public static byte[] toByteArray(File file) {

        FileInputStream fin = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            fin = new FileInputStream(file);
            byte[] but = new byte[1024 * 1024];
            int length = 0;
            // Reads in 1 MiB chunks into a growing buffer; the file stream is closed in finally to
            // release its handle.
            while ((length = fin.read(but)) != -1) {
                out.write(but, 0, length);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (fin != null) fin.close();
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, and single-digit values get a
            // leading zero, so byte 10 becomes "0a" and byte -1 becomes "ff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    public static String read(File file, Charset charset) {
        byte[] bytes = toByteArray(file);
        return new String(bytes, charset);
    }

    /**
     * 删除文件
     *
     * @param url 源路径
     */
    public static void del(String url, FileExecutor<?>... fce) {
        File f = new File(url);
        if (!f.exists()) return;
        // Every filter must accept this entry, or it and everything beneath it is left in place;
        // unlike copy, the filters also judge the starting path.
        if (fce != null && fce.length > 0) {
            for (FileExecutor<?> ce : fce) {
                if (!ce.doExec(f)) return;
            }
        }
        if (f.isDirectory()) {
            // Children are deleted first because File.delete only removes a directory once it is
            // empty.
            for (File son : f.listFiles()) {
                del(son.getAbsolutePath(), fce);
            }
        }
        f.delete();
    }

    public static void change(String fileUrl, FileExecutor<?> re) {
        File param = new File(fileUrl);
        if (!param.exists()) throw new RuntimeException("修改的源文件不存在 [ " + fileUrl + " ]");
        // For a directory only children the filter accepts are visited; the filter is not
        // consulted for the starting path or for a file passed directly.
        if (param.isDirectory()) {
            for (File sonFile : param.listFiles()) {
                if (re.doExec(sonFile)) {
                    change(sonFile.getAbsolutePath(), re);
                }
            }
        } else {
            // All lines are read and transformed before the file is reopened for writing, because
            // FileWriter truncates it and writing while reading would lose the rest of the
            // content.
            List<String> contends = new ArrayList<>();
            BufferedReader in = null;
            BufferedWriter out = null;
            try {
                in = new BufferedReader(new FileReader(fileUrl));
                String str;
                while ((str = in.readLine()) != null) {
                    // The same file is passed as source and target, since the edit happens in
                    // place.
                    str = re.replace(str, new File(fileUrl), new File(fileUrl));
                    contends.add(str);
                }
                in.close();

                out = new BufferedWriter(new FileWriter(fileUrl));
                for (String newStr : contends) {
                    out.append(newStr);
                    out.newLine();
                }
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // The reader is closed again here, for when reading or a replace failed.
                if (in != null) {
                    try {
                        in.close();
                        if (out != null) out.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    public static String readFile(String fileUrl) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        FileInputStream fin = null;
        String str = null;
        try {
            fin = new FileInputStream(fileUrl);
            // This copy closes both streams, and the bytes are decoded as UTF-8 whatever the
            // platform charset.
            FileUtil.copy(fin, bout);
            str = new String(bout.toByteArray(),"UTF-8");
        } catch (FileNotFoundException e) {
            // A missing file is logged and null is returned; any other failure is rethrown
            // unchecked.
            LoggerUtil.error(FileUtil.class, "要读取的源文件不存在[ " + fileUrl + " ]");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                bout.close();
                if (fin != null) fin.close();
            } catch (Exception e) {
                LoggerUtil.error(FileUtil.class, "文件读取流关闭失败[ " + fileUrl + " ]", e);
            }
        }
        return str;
    }

    /**
     * Copies all bytes from the input stream to the output stream and closes both.
     *
     * @param in  The input stream
     * @param out The output stream
     */
    public static void copy(InputStream in, OutputStream out) {

        try {
            byte[] bts = new byte[1024];
            int lenght = 0;

            while ((lenght = in.read(bts)) > 0) {
                out.write(bts, 0, lenght);
            }

            out.flush();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {

            try {

                in.close();
                out.close();

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * 文件重命名
     *
     * @param from  文件原始路径
     * @param to    到达目标路径
     * @param res   进行替换的内容
     */
    public static void rename(String from, String to,FileExecutor<?>... res){
        // With executors, text files get line replacements and a missing source throws; without
        // them, bytes are copied and a missing source is only logged.
        if(res != null && res.length>0) copyWithString(from,to,res);
        else copy(from,to,res);
        // The source is then deleted without filters, so a directory is removed with its whole
        // tree.
        del(from);
    }

    /**
     * 文件操作器，用于文件过滤及内容替换
     */
    public static abstract class FileExecutor<T> {
        /**
         * Caller-chosen payload for subclasses; FileUtil itself never reads it.
         */
        T trunk = null;

        public FileExecutor(T trunk) {
            this.trunk = trunk;
        }

        public FileExecutor() {
        }

        /**
         * Default leaves each line unchanged; override to rewrite lines, or return null to have
         * saveWithString skip the line.
         */
        public String replace(String source, File from, File to) {
            return source;
        }
        /**
         * Default accepts every entry; override to keep files or directories out of copy, del and
         * change.
         */
        public boolean doExec(File f) {
            return true;
        }

        public T getTrunk() {
            return trunk;
        }

        public void setTrunk(T trunk) {
            this.trunk = trunk;
        }
    }
}
