/*
 * Tests KitchenReceiptRenderer's item parsing from loosely typed maps and its bitmap rendering.
 * Rendering is checked by properties, not exact images: width against paper size, height against
 * content, and pixels for note wrapping and time zones. A PNG base64 round trip is checked too.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KitchenReceiptRendererTest {

    /**
     * Builds a map from alternating keys and values; keys must be Strings, and an odd-length list
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @Test
    public void parseItemsDefaultsAndFallbacks() {
        // The first item mixes Long, Double and nested option and topping lists; the second has no
        // name and non-numeric quantity and price, to exercise fallbacks.
        List<KitchenReceiptRenderer.OrderItem> items = KitchenReceiptRenderer.parseItems(Arrays.asList(
                map("name", "Phở", "quantity", 3L, "price", 500.0,
                        "selectedOptions", Arrays.asList(map("name", "Lớn", "optionPrice", 100L)),
                        "selectedToppings", Arrays.asList(map("toppingName", "Trứng", "price", 50L))),
                map("quantity", "two", "price", "x", "totalPrice", 999L)));

        KitchenReceiptRenderer.OrderItem pho = items.get(0);
        // Here price 500.0 × quantity 3 gives 1500.
        assertEquals(1500.0, pho.totalPrice, 0); // price × quantity when totalPrice is missing
        assertEquals("Lớn", pho.selectedOptions.get(0).optionName);
        assertEquals("Trứng", pho.selectedToppings.get(0).name);
        // A topping map without a quantity is expected to count as 1.
        assertEquals(1, pho.selectedToppings.get(0).quantity);

        KitchenReceiptRenderer.OrderItem odd = items.get(1);
        assertEquals("", odd.name);
        // quantity "two" is expected to fall back to 1 and price "x" to 0, while the given
        // totalPrice of 999 is kept.
        assertEquals(1, odd.quantity);
        assertEquals(0.0, odd.price, 0);
        assertEquals(999.0, odd.totalPrice, 0);
        assertTrue(KitchenReceiptRenderer.parseItems(null).isEmpty());
    }

    @Test
    public void renderWidthAndHeightFollowPaperAndContent() {
        List<KitchenReceiptRenderer.OrderItem> one = KitchenReceiptRenderer.parseItems(
                Arrays.asList(map("name", "Bánh mì", "quantity", 1L, "price", 600L)));
        List<KitchenReceiptRenderer.OrderItem> three = new ArrayList<>(one);
        three.addAll(one);
        three.addAll(one);

        Bitmap small = KitchenReceiptRenderer.render("A1", "Bàn 3", one, "80mm", false, 0, "staff", "");
        // 80mm paper is expected to render 576 pixels wide and 58mm 384; a null paper size also
        // gives 576.
        assertEquals(576, small.getWidth());
        assertEquals(576, KitchenReceiptRenderer.render("A1", "", one, null, true, 7, "qr", "").getWidth());
        assertEquals(384, KitchenReceiptRenderer.render("A1", "", one, "58mm", true, 7, "kiosk", "").getWidth());
        assertTrue(hasDarkPixel(small));

        // Heights are compared against this one-item, note-free receipt: more items, an order note
        // and the extra customer fields must each make it taller.
        int base = small.getHeight();
        assertTrue(KitchenReceiptRenderer.render("A1", "Bàn 3", three, "80mm", false, 0, "staff", "").getHeight() > base);
        int withNotes = KitchenReceiptRenderer.render("A1", "Bàn 3", one, "80mm", false, 0, "staff", "Ít cay").getHeight();
        assertTrue(withNotes > base);
        Bitmap full = KitchenReceiptRenderer.render("A1", "", one, "80mm", true, 0, "staff", "Ít cay",
                "Tanaka", "t@example.com", "090", "2026-12-17", "2026-12-17T03:30:00Z", "Cash");
        assertTrue(full.getHeight() > withNotes);

        // Decoding the base64 PNG must give back the same dimensions, so bitmapToBase64 has to
        // write a full-size, decodable image.
        byte[] png = Base64.decode(KitchenReceiptRenderer.bitmapToBase64(full), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(full.getWidth(), decoded.getWidth());
        assertEquals(full.getHeight(), decoded.getHeight());
    }

    @Test
    public void longItemNoteWrapsInsideThePaper() {
        Bitmap wrapped = KitchenReceiptRenderer.render("A1", "Bàn 3", KitchenReceiptRenderer.parseItems(Arrays.asList(
                map("name", "Phở", "notes", "Không hành, ít cay, thêm rau thơm, nước dùng để riêng, giao trước 12 giờ"))),
                "80mm", false, 0, "staff", "");
        Bitmap oneLine = KitchenReceiptRenderer.render("A1", "Bàn 3", KitchenReceiptRenderer.parseItems(Arrays.asList(
                map("name", "Phở", "notes", "Ít cay"))), "80mm", false, 0, "staff", "");
        assertTrue(wrapped.getHeight() > oneLine.getHeight());
        for (int y = 0; y < wrapped.getHeight(); y++) {
            // Every row's rightmost 12 columns must be light, with red at 128 or more, so the long
            // note wraps instead of running past the paper edge.
            for (int x = wrapped.getWidth() - 12; x < wrapped.getWidth(); x++) {
                assertTrue("ink at " + x + "," + y, Color.red(wrapped.getPixel(x, y)) >= 128);
            }
        }
    }

    @Test
    public void pickupTimeWithAnOffsetPrintsTheSameAsInUtc() {
        List<KitchenReceiptRenderer.OrderItem> one = KitchenReceiptRenderer.parseItems(
                Arrays.asList(map("name", "Bánh mì", "quantity", 1L, "price", 600L)));
        Bitmap utc = KitchenReceiptRenderer.render("A1", "", one, "80mm", true, 3, "qr", "",
                "Tanaka", null, null, null, "2026-12-17T03:30:00Z", null);
        Bitmap tokyo = KitchenReceiptRenderer.render("A1", "", one, "80mm", true, 3, "qr", "",
                "Tanaka", null, null, null, "2026-12-17T12:30:00+09:00", null);
        // Only the lower half is compared because the upper part is expected to hold the time of
        // printing, which differs between renders; 03:30Z and 12:30+09:00 are the same instant.
        for (int y = utc.getHeight() / 2; y < utc.getHeight(); y++) { // below the time of printing
            for (int x = 0; x < utc.getWidth(); x++) {
                assertEquals("pixel " + x + "," + y, utc.getPixel(x, y), tokyo.getPixel(x, y));
            }
        }
    }

    private static boolean hasDarkPixel(Bitmap bitmap) {
        // Treats a red channel under 128 as ink; sampling every second pixel each way keeps it
        // quick but can miss one-pixel marks.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
