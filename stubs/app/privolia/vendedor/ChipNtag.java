package app.privolia.vendedor;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sustituto de una tarjeta NFC: un chip NTAG213/215/216 que atiende GET_VERSION, READ y WRITE
 * del NfcA de la tarjeta por la sombra {@link Sombra}.
 */
public final class ChipNtag {
    private static final Map<Tag, ChipNtag> tarjetas = new HashMap<>();

    final byte[] memoria;
    private final byte[] version;

    /** tipo 0x04 es NTAG; almacen 0x0F, 0x11 o 0x13 es NTAG213, 215 o 216. */
    ChipNtag(Tag tarjeta, int tipo, int almacen) {
        memoria = new byte[4 * (almacen == 0x13 ? 231 : almacen == 0x11 ? 135 : 45)];
        version = new byte[]{0x00, 0x04, (byte) tipo, 0x02, 0x01, 0x00, (byte) almacen, 0x03};
        // CFG0 04 00 00 FF y CFG1 00 05 00 00 de fábrica, cuatro páginas antes del final.
        int cfg = memoria.length - 16;
        memoria[cfg] = 0x04;
        memoria[cfg + 3] = (byte) 0xFF;
        memoria[cfg + 5] = 0x05;
        tarjetas.put(tarjeta, this);
    }

    private byte[] atender(byte[] orden) {
        if (orden[0] == 0x60) return version.clone();
        int pagina = orden[1] & 0xFF;
        if (4 * pagina >= memoria.length) return new byte[]{0x00};
        if (orden[0] == 0x30) {
            byte[] leido = new byte[16];
            for (int i = 0; i < 16; i++) leido[i] = memoria[(4 * pagina + i) % memoria.length];
            return leido;
        }
        System.arraycopy(orden, 2, memoria, 4 * pagina, 4);
        return new byte[]{0x0A};
    }

    /** NfcA hereda connect, close y transceive de BasicTagTechnology. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Sombra {
        @RealObject private TagTechnology tecnologia;

        @Implementation
        protected void connect() {}

        @Implementation
        protected void close() {}

        @Implementation
        protected byte[] transceive(byte[] orden, boolean crudo) {
            return tarjetas.get(tecnologia.getTag()).atender(orden);
        }
    }
}
