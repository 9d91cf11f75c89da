package net.caltano.nullcordx.antibot.captcha;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.caltano.nullcordx.cache.CachedItemFrameRotationDataImpl;

public final class AnimatedFramesEntityMetaListData {
	// Encrypted string constants, decrypted when the class is loaded
	public static final String[] strings = decryptAll(new String[] {
			"",
			"" });

	private final List<CachedItemFrameRotationDataImpl> data;

	public AnimatedFramesEntityMetaListData(List<CachedItemFrameRotationDataImpl> data) {
		this.data = data;
	}

	public List<CachedItemFrameRotationDataImpl> getData() {
		return this.data;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof AnimatedFramesEntityMetaListData)) return false;
		AnimatedFramesEntityMetaListData other = (AnimatedFramesEntityMetaListData)o;
		Object this$data = getData(), other$data = other.getData();
		return !((this$data == null) ? (other$data != null) : !this$data.equals(other$data));
	}

	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $data = getData();
		result = result * 59 + (($data == null) ? 43 : $data.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return strings[0] + getData() + strings[1];
	}


	public static String decrypt(String message) throws Exception {
		final String desKey = "";
		final byte[] keyBytes = desKey.getBytes("ISO-8859-1");
		final SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
		final SecretKey key = skf.generateSecret(new DESedeKeySpec(keyBytes));
		final Cipher decipher = Cipher.getInstance("DESede");
		decipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] plainText = decipher.doFinal(message.getBytes("ISO-8859-1"));
		return new String(plainText, "UTF8");
	}


	public static String[] decryptAll(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			try {
				strings[i] = decrypt(strings[i]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return strings;
	}
}
