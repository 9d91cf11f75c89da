package net.caltano.nullcordx.antibot.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import net.caltano.nullcordx.antibot.captcha.painter.MapPalette;
import net.caltano.nullcordx.protocol.ProtocolMapData;

import org.junit.jupiter.api.Test;

class MapPaletteTest {

    @Test
    void imageBecomesTheNearestMapColoursOfEachProtocolsPalette() {
        // The palette colours must be loaded before any conversion.
        MapPalette.loadPaletteColors();
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF7FB238); // grass, brightest shade: index 1 * 4 + 2
        image.setRGB(1, 0, 0x40FFFFFF); // under half opacity: transparent
        image.setRGB(2, 0, 0xFF14B485); // warped wart block: 1.16 and later only
        image.setRGB(3, 0, 0xFF7DB03A); // close to grass

        ProtocolMapData map = MapPalette.imageToMapData(image);
        byte[] v1_8 = map.getPerVersionMapData().getMapDataByVersion(47);
        byte[] v1_20 = map.getPerVersionMapData().getMapDataByVersion(765);
        MapPalette.unloadPaletteColors();

        assertEquals(128, map.getColumns());
        // 1 * 4 + 2 = 6: grass exists in both palettes, so 1.8 and 1.20 share the index.
        assertEquals(6, v1_8[0]);
        assertEquals(6, v1_20[0]);
        assertEquals(0, v1_8[1]);
        // 58 * 4 + 2 = 234 does not fit a signed byte, so it is masked back to 0..255.
        assertEquals(58 * 4 + 2, v1_20[2] & 0xFF);
        // 1.8 has no such colour, so it falls to some other colour below 36 * 4 = 144.
        assertTrue((v1_8[2] & 0xFF) < 36 * 4, "1.8 has 36 base colours");
        // A near colour maps to the exact colour's index.
        assertEquals(6, v1_8[3]);
        // 61 base colours with 4 shades each: 244 entries.
        assertEquals(61 * 4, MapPalette.createColorsWithoutTransparentFor_1_17().length);
    }
}
