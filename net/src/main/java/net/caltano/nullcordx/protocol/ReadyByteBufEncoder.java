/*
 * Unwraps each outbound ReadyByteBuf into the ByteBuf it holds and hands that buffer to the next
 * encoder in the pipeline. The class also holds a static string table that decryptStrings
 * processes when the class loads.
 */
package net.caltano.nullcordx.protocol;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * The handler keeps no per-channel fields, so one instance can sit in many pipelines.
 */
@ChannelHandler.Sharable
public class ReadyByteBufEncoder extends MessageToMessageEncoder<ReadyByteBuf> {
	public static final String[] strings = decryptStrings(new String[] {
		//protocol/ReadyByteBufEncoder
	});
	
	@Override
	protected void encode(ChannelHandlerContext ctx, ReadyByteBuf msg, List<Object> out) throws Exception {
		out.add(msg.getByteBuf());
	}
	
	/**
	 * Maps each character to one byte via ISO-8859-1, runs the bytes through DESede decryption and
	 * reads the result as UTF-8; any failure is thrown to the caller.
	 */
	public static String decryptString(String strCyp) throws Exception {
		String keyStr = "";
		byte[] byteKey = keyStr.getBytes("ISO-8859-1");
		SecretKeyFactory f = SecretKeyFactory.getInstance("DESede");
		SecretKey key = f.generateSecret(new DESedeKeySpec(byteKey));
		Cipher desCipher = Cipher.getInstance("DESede");
		desCipher.init(Cipher.DECRYPT_MODE, key);
		byte[] byteC = strCyp.getBytes("ISO-8859-1");
		byte[] byteP = desCipher.doFinal(byteC);
		String strP = new String(byteP,"UTF8");
		return strP;
	}
    /**
     * Works in place and returns the same array; an entry that fails keeps its old value after its
     * stack trace is printed.
     */
    public static String[] decryptStrings(String[] array) {
    	for (int i = 0; i < array.length; i++) {
    		try {
    			array[i] = decryptString(array[i]);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	return array;
    }
}
