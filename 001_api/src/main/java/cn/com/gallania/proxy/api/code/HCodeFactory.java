/*
 * Mina codec factory whose frames are length-prefixed UTF-8 strings.
 */
package cn.com.gallania.proxy.api.code;

import java.nio.charset.StandardCharsets;

import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;

/**
 * 编解码工厂：每帧是一个 UTF-8 JSON 字符串，前置4字节长度
 *
 */
public class HCodeFactory extends PrefixedStringCodecFactory {

    public HCodeFactory() {
        super(StandardCharsets.UTF_8);
        // 1024 * 1024 = 1,048,576 bytes is the largest frame the decoder accepts.
        setDecoderMaxDataLength(1024 * 1024);
    }
}
