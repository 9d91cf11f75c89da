package net.caltano.nullcordx.dump;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class SystemInfo {
    public SystemInfo() {
        this.cpuCount = Runtime.getRuntime().availableProcessors();
        this.cpuName = tryGetProcessorName();
        this.systemLocale = Locale.getDefault();
        this.systemEncoding = System.getProperty(decryptedStrings[0]);
    }

    private static String tryGetProcessorName() {
        try {
            if (new File(decryptedStrings[1]).canRead()) return getLinuxProcessorName();

            return getWindowsProcessorName();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String getLinuxProcessorName() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(decryptedStrings[1]), StandardCharsets.UTF_8);
        Pattern whitespaceColonWhitespace = Pattern.compile(decryptedStrings[2]);
        for (String line : lines) {
            String[] splitLine = whitespaceColonWhitespace.split(line);
            if (decryptedStrings[3].equals(splitLine[0]) || decryptedStrings[4].equals(splitLine[0])) return splitLine[1];
        }
        return decryptedStrings[5];
    }

    private static String getWindowsProcessorName() throws Exception {
        String cpuNameCmd = decryptedStrings[6];
        String regstrToken = decryptedStrings[7];

        Process process = Runtime.getRuntime().exec(decryptedStrings[6]);
        process.waitFor();

        InputStream is = process.getInputStream();
        StringBuilder sb = new StringBuilder();
        while (is.available() != 0) {
            sb.append((char) is.read());
        }
        String result = sb.toString();
        int p = result.indexOf(decryptedStrings[7]);
        if (p == -1) return null;

        return result.substring(p + decryptedStrings[7].length()).trim();
    }

    private final int cpuCount;
    private final String cpuName;
    private final Locale systemLocale;
    private final String systemEncoding;

    public int getCpuCount() {
        return cpuCount;
    }

    public String getCpuName() {
        return cpuName;
    }

    public Locale getSystemLocale() {
        return systemLocale;
    }

    public String getSystemEncoding() {
        return systemEncoding;
    }

    public static final String[] decryptedStrings = decryptStrings(new String[]{"",
            "",
            "", "",
            "", "",
            "",
            ""});

    // Decrypts a DESede-encrypted string stored as ISO-8859-1 bytes.
    public static String decryptString(String input) throws Exception {
        String desKey = "";
        byte[] keyBytes = desKey.getBytes("ISO-8859-1");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(2, key);
        byte[] decryptedBytes = cipher.doFinal(input.getBytes("ISO-8859-1"));
        String decryptedText = new String(decryptedBytes, "UTF8");
        return decryptedText;
    }

    // Decrypts every entry in place; entries that fail to decrypt are left unchanged.
    public static String[] decryptStrings(String[] input) {
        for (int i = 0; i < input.length; i++) {
            try {
                input[i] = decryptString(input[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return input;
    }
}
