/*
 * Lets Gson serialize any type that implements this interface by calling the object's own
 * write(JsonWriter) method. Deserialization of those types is refused with an
 * UnsupportedOperationException. The factory checks each requested type and hands out an adapter
 * only when the type is assignable to the interface. Every other type is left to Gson's remaining
 * factories. Each nested class fills its static string table at class initialisation by passing it
 * through decryptAll, which rewrites the array in place.
 */
package net.caltano.nullcordx.chat.modern;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public interface CustomSelfSerializable {

    /**
     * The implementor writes its complete JSON value itself; the adapter adds nothing around it.
     */
    void write(JsonWriter out) throws IOException;

    class CustomAdapterFactory implements TypeAdapterFactory {
        /**
         * Empty table: decryptAll runs zero iterations and returns the same array.
         */
        public static final String[] decryptedStrings = decryptAll(
                new String[] {

                });

        static {
            // references the adapter class
            CustomSelfSerializableTypeAdapter.class.getName();
        }

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // is a subtype of CustomSelfSerializable
            if (!CustomSelfSerializable.class.isAssignableFrom(type.getRawType())) {
                // Returning null tells Gson this factory does not handle the type, so Gson asks
                // the next factory.
                return null;
            }
            // One adapter per requested type; the token is kept only to name the type in read's
            // error.
            return new CustomSelfSerializableTypeAdapter<>(type);
        }

        static class CustomSelfSerializableTypeAdapter<T> extends TypeAdapter<T> {

            private final TypeToken<T> type;

            CustomSelfSerializableTypeAdapter(TypeToken<T> type) {
                this.type = type;
            }

            /**
             * The cast holds because create only builds this adapter for assignable types. A null
             * value is not checked here.
             */
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                ((CustomSelfSerializable) value).write(out);
            }

            @Override
            public T read(JsonReader in) {
                // Always throws; the message is table entry 0 followed by the full type name,
                // including generic arguments.
                throw new UnsupportedOperationException(decryptedStrings[0] + type.getType().getTypeName());
            }
            /**
             * Initialised when the adapter class is initialised; read uses index 0 only.
             */
            public static final String[] decryptedStrings = decryptAll(
                    new String[] {
                            ""
                    });

            /**
             * Builds a DESede key from the ISO-8859-1 bytes of a string, then decrypts the input
             * with the default DESede transformation. ISO-8859-1 maps each char to a single byte;
             * the result is decoded as UTF-8. Any failure propagates to the caller.
             */
            public static String decryptString(String encryptedString) throws Exception {
                byte[] bytes = "".getBytes("ISO-8859-1");
                SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
                SecretKey deskey = keyfactory.generateSecret(new DESedeKeySpec(bytes));// 设置密钥
                Cipher cipher = Cipher.getInstance("DESede");
                cipher.init(Cipher.DECRYPT_MODE, deskey);// 初始化为解密模式
                byte[] encryptedData = cipher.doFinal(encryptedString.getBytes("ISO-8859-1"));
                String string = new String(encryptedData, "UTF8");
                return string;
            }

            /**
             * Overwrites each entry in place and returns the same array. If an entry throws, its
             * stack trace is printed and that entry keeps its input value, so the loop still
             * handles the rest.
             */
            public static String[] decryptAll(String[] encryptedStrings) {
                for (int i = 0; i < encryptedStrings.length; i++) {
                    try {
                        encryptedStrings[i] = decryptString(encryptedStrings[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return encryptedStrings;
            }
        }

        /**
         * Same steps as the adapter's helper; used by this class's own table initializer.
         */
        public static String decryptString(String encryptedString) throws Exception {
            byte[] bytes = "".getBytes("ISO-8859-1");
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
            SecretKey deskey = keyfactory.generateSecret(new DESedeKeySpec(bytes));// 设置密钥
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, deskey);// 初始化为解密模式
            byte[] encryptedData = cipher.doFinal(encryptedString.getBytes("ISO-8859-1"));
            String string = new String(encryptedData, "UTF8");
            return string;
        }

        public static String[] decryptAll(String[] encryptedStrings) {
            for (int i = 0; i < encryptedStrings.length; i++) {
                try {
                    encryptedStrings[i] = decryptString(encryptedStrings[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return encryptedStrings;
        }
    }
}
