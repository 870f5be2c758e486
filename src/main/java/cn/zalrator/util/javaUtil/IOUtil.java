/*
 * Converts between input streams and byte arrays held fully in memory.
 */
package cn.zalrator.util.javaUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
    /**
     * Reads in 1 MiB chunks until end of stream, then closes the stream in every case, so callers
     * cannot reuse it; read failures are rethrown unchecked.
     */
    public static byte[] inputToByte(InputStream in){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] but = new byte[1024*1024];
        int lenght = 0;
        try{
            while ((lenght=in.read(but)) != -1){
                out.write(but,0,lenght);
            }
            return out.toByteArray();
        }catch (Exception e){
            throw new RuntimeException(e);
        }finally{
            try {
                out.close();
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static InputStream byteToInput(byte[] but){
        return new ByteArrayInputStream(but);
    }
}
