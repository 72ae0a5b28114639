package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Decodes the bundled encoded files: the same XOR with the key bytes as the server's setting files.
 */
public class XorDecoder {

    public static XorDecoder instance;

    private final byte[] key = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    public String decode(byte[] content) {
        byte[] text = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            text[i] = (byte) (content[i] ^ key[i % key.length]);
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    public String decodeFile(File file) throws IOException {
        return decode(Files.readAllBytes(file.toPath()));
    }
}
