/*
 * Draws a kitchen ticket onto a white bitmap sized for 80mm (576 px) or 58mm (384 px) paper, and
 * can PNG-encode the result as Base64. parseItems turns loosely typed maps into OrderItem objects,
 * which render then lays out. render works in two passes over the same sections: it first
 * estimates a bitmap height, then draws the header, the items with their notes, options and
 * toppings, the computed totals, optional order notes and an optional customer and pickup block.
 * Finally it crops the bitmap to the height actually used, so the estimate must never fall short
 * of what is drawn.
 */
package com.alrorix.tinhtien;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Renders kitchen receipts as Bitmap images.
 */
public class KitchenReceiptRenderer {

    /**
     * Any paper size other than exactly "58mm", including null, selects the 80mm width and
     * padding.
     */
    private static final int WIDTH_80MM = 576;
    private static final int WIDTH_58MM = 384;
    private static final int PADDING_80MM = 24;
    private static final int PADDING_58MM = 16;

    // ── Data model ─────────────────────────────────────────────────────────────

    public static class Option {
        /**
         * Only optionName is printed. optionPrice feeds the computed total, and groupName is
         * filled by parseItems but never drawn.
         */
        public String groupName = "";
        public String optionName = "";
        public double optionPrice = 0;
    }

    /**
     * Each topping is printed as "• quantity x name" and adds price × quantity to the total.
     */
    public static class Topping {
        public String name = "";
        public double price = 0;
        public int quantity = 1;
    }

    /**
     * totalPrice is parsed but not used by render, which recomputes the amount from price, options
     * and toppings.
     */
    public static class OrderItem {
        public String name = "";
        public int quantity = 1;
        public double price = 0;
        public double totalPrice = 0;
        public String notes = "";
        public List<Option> selectedOptions = new ArrayList<>();
        public List<Topping> selectedToppings = new ArrayList<>();
    }

    // ── Helpers: width/padding/font by paper size ──────────────────────────────

    private static int width(String paperSize) {
        return "58mm".equals(paperSize) ? WIDTH_58MM : WIDTH_80MM;
    }

    private static int padding(String paperSize) {
        return "58mm".equals(paperSize) ? PADDING_58MM : PADDING_80MM;
    }

    /** Number of ─ chars used for a divider line on the paper size. */
    private static int dividerRepeat(String paperSize) {
        // The divider string is centred, so its drawn width depends on the glyph width of the
        // divider paint.
        return "58mm".equals(paperSize) ? 18 : 26;
    }

    private static float scale(String paperSize) {
        // Every font size in render is multiplied by this factor. For example, the 34 px item font
        // becomes 27.2 px on 58mm paper.
        return "58mm".equals(paperSize) ? 0.8f : 1.0f;
    }

    // ── Static render helpers ──────────────────────────────────────────────────

    private static void drawCentered(Canvas canvas, String text, float y, Paint paint, int w) {
        // The x position comes from the measured text width. Text wider than w gets a negative x
        // and is clipped on both sides.
        float tw = paint.measureText(text);
        canvas.drawText(text, (w - tw) / 2f, y, paint);
    }

    private static void drawTwoCol(Canvas canvas, String left, String right,
                                   float y, Paint paint, int w, int pad) {
        // The right text is aligned against the right padding. Nothing checks whether the two
        // columns overlap.
        float rightW = paint.measureText(right);
        canvas.drawText(left, pad, y, paint);
        canvas.drawText(right, w - pad - rightW, y, paint);
    }

    /**
     * Splits the text on LF or CRLF and drops blank or whitespace-only paragraphs. It then breaks
     * each over-wide paragraph at the longest prefix that fits, without looking for word
     * boundaries. Empty text yields an empty list.
     */
    private static List<String> wrapText(String text, float maxWidth, Paint paint) {
        List<String> result = new ArrayList<>();
        // Preserve existing line breaks
        for (String para : text.split("\\r?\\n")) {
            if (para.trim().isEmpty()) continue;
            if (paint.measureText(para) <= maxWidth) {
                result.add(para);
            } else {
                String remaining = para;
                while (!remaining.isEmpty()) {
                    int end = remaining.length();
                    // Shrinks the prefix one character at a time, re-measuring each time, so very
                    // long unbroken text costs many measureText calls.
                    while (end > 0 && paint.measureText(remaining.substring(0, end)) > maxWidth) {
                        end--;
                    }
                    // A single glyph wider than maxWidth would leave end at 0 and loop forever, so
                    // one character is taken anyway.
                    if (end == 0) end = 1;
                    result.add(remaining.substring(0, end));
                    // Trimming removes the spaces at the break point so the next line does not
                    // start indented.
                    remaining = remaining.substring(end).trim();
                }
            }
        }
        return result;
    }

    // ── Parse raw job data → OrderItem list ────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static List<OrderItem> parseItems(List<Map<String, Object>> rawItems) {
        List<OrderItem> items = new ArrayList<>();
        if (rawItems == null) return items;
        for (Map<String, Object> m : rawItems) {
            OrderItem item = new OrderItem();
            item.name = getString(m, "name", "");
            // A value is used only when its type matches: strings must be String, and numbers may
            // be any Number. intValue truncates, so 2.7 becomes 2. Missing keys or wrong types
            // fall back to the defaults.
            item.quantity = getInt(m, "quantity", 1);
            item.price = getDouble(m, "price", 0);
            // When the key is absent, price 500 and quantity 3 give a totalPrice of 1500.
            item.totalPrice = getDouble(m, "totalPrice", item.price * item.quantity);
            item.notes = getString(m, "notes", "");

            // Options (groupName / optionName / optionPrice)
            List<Map<String, Object>> opts = (List<Map<String, Object>>) m.get("selectedOptions");
            if (opts != null) {
                for (Map<String, Object> o : opts) {
                    Option opt = new Option();
                    opt.groupName = getString(o, "groupName", "");
                    // "name" is accepted as an alternative key, but "optionName" wins when it
                    // holds a String.
                    opt.optionName = getString(o, "optionName", getString(o, "name", ""));
                    opt.optionPrice = getDouble(o, "optionPrice", 0);
                    item.selectedOptions.add(opt);
                }
            }

            // Toppings (name / toppingName / price / quantity)
            List<Map<String, Object>> tops = (List<Map<String, Object>>) m.get("selectedToppings");
            if (tops != null) {
                for (Map<String, Object> t : tops) {
                    Topping top = new Topping();
                    // Toppings prefer "name" over "toppingName", the reverse of the option lookup.
                    top.name = getString(t, "name", getString(t, "toppingName", ""));
                    top.price = getDouble(t, "price", 0);
                    top.quantity = getInt(t, "quantity", 1);
                    item.selectedToppings.add(top);
                }
            }
            items.add(item);
        }
        return items;
    }

    // ── Overload without customer info ──────────────────────────────────────────

    public static Bitmap render(String orderCode, String tableName,
                                List<OrderItem> items, String paperSize,
                                boolean isTakeout, int takeoutCounter,
                                String takeoutSource, String orderNotes) {
        // Passing null for all six customer fields makes hasCustomerInfo false, so the customer
        // block is neither estimated nor drawn.
        return render(orderCode, tableName, items, paperSize,
                      isTakeout, takeoutCounter, takeoutSource, orderNotes,
                      null, null, null, null, null, null);
    }

    // ── Main render ─────────────────────────────────────────────────────────────

    public static Bitmap render(String orderCode, String tableName,
                                List<OrderItem> items, String paperSize,
                                boolean isTakeout, int takeoutCounter,
                                String takeoutSource, String orderNotes,
                                String customerName, String customerEmail,
                                String customerPhone, String pickupDate,
                                String pickupTime, String paymentMethod) {
        int w = width(paperSize);
        int pad = padding(paperSize);
        float sf = scale(paperSize);
        float ls = 3f;           // line spacing px
        float sectionGap = 8f;

        // The drawable width between paddings is 576 − 48 = 528 px on 80mm paper and 384 − 32 =
        // 352 px on 58mm.
        float textWidth = w - pad * 2;

        // Build divider string
        StringBuilder divBuilder = new StringBuilder();
        int divCount = dividerRepeat(paperSize);
        for (int i = 0; i < divCount; i++) divBuilder.append("─");
        String div = divBuilder.toString();

        // ── Paint objects ──────────────────────────────────────────────────────
        Paint paintOrderNum   = makePaint(sf * 40f, true);
        Paint paintDate       = makePaint(sf * 28f, false);
        Paint paintTable      = makePaint(sf * 32f, true);
        Paint paintTakeout    = makePaint(sf * 40f, true);
        Paint paintItem       = makePaint(sf * 34f, true);
        Paint paintOption     = makePaint(sf * 30f, false);
        Paint paintDivider    = makePaint(sf * 28f, false);
        Paint paintTotal      = makePaint(sf * 32f, true);
        Paint paintCount      = makePaint(sf * 30f, false);
        Paint paintNotes      = makePaint(sf * 30f, false);
        Paint paintNotesBold  = makePaint(sf * 30f, true);
        Paint paintInfoLabel  = makePaint(sf * 26f, true);
        Paint paintInfoValue  = makePaint(sf * 26f, false);

        // ── Determine if customer info section has content ──
        boolean hasPickup = notEmpty(pickupDate) || notEmpty(pickupTime);
        boolean hasCustomerInfo = notEmpty(customerName) || notEmpty(customerEmail)
                || notEmpty(customerPhone) || hasPickup || notEmpty(paymentMethod);

        // ── Height pre-calculation (single pass) ───────────────────────────────
        float estimatedH = pad * 2f;
        estimatedH += paintOrderNum.getTextSize() + ls;                           // Order number
        estimatedH += paintDate.getTextSize() + ls + sectionGap;                  // Date
        estimatedH += paintTable.getTextSize() + ls;                              // Table / Takeout
        estimatedH += paintDivider.getTextSize() + ls;                            // Divider

        for (OrderItem item : items) {
            String itemText = item.quantity + " x " + item.name;
            List<String> nameLines = wrapText(itemText, textWidth, paintItem);
            estimatedH += nameLines.size() * (paintItem.getTextSize() + 2f);
            if (item.notes != null && !item.notes.isEmpty()) {
                estimatedH += wrapText("※ " + item.notes, textWidth - 16, paintOption).size() * (paintOption.getTextSize() + 2f);
            }
            estimatedH += item.selectedOptions.size() * (paintOption.getTextSize() + 2f);
            estimatedH += item.selectedToppings.size() * (paintOption.getTextSize() + 2f);
            estimatedH += sectionGap;
        }

        estimatedH += paintDivider.getTextSize() + ls;                            // Divider before total
        estimatedH += paintTotal.getTextSize() + ls;                              // Total
        estimatedH += paintCount.getTextSize() + ls;                              // Item count

        if (orderNotes != null && !orderNotes.isEmpty()) {
            estimatedH += paintDivider.getTextSize() + sectionGap;                // Divider
            estimatedH += paintNotesBold.getTextSize() + ls;                      // 特記事項: label
            List<String> notesLines = wrapText(orderNotes, textWidth, paintNotes);
            estimatedH += notesLines.size() * (paintNotes.getTextSize() + ls);
        }

        // Customer info section
        if (hasCustomerInfo) {
            estimatedH += paintDivider.getTextSize() + sectionGap;                // Divider
            // お客様 name, 受取 label+datetime, 支払方法, 電話, メール
            estimatedH += (paintInfoLabel.getTextSize() + ls + 6) * 7; // room for 7 lines
        }

        // For one single-line item on 80mm paper with no extras, the estimate runs 48 → 91 → 130 →
        // 165 → 196 → 232 → 240 → 271 → 306 → 339, then reaches 419 with these 80 px.
        estimatedH += sectionGap * 10;

        // The cast truncates, and the bitmap is never shorter than 300 px.
        int height = Math.max((int) estimatedH, 300);

        // ── Create bitmap and draw ─────────────────────────────────────────────
        Bitmap bitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so it is filled white before drawing.
        canvas.drawColor(Color.WHITE);

        // y is always a text baseline. Starting at pad plus the text size puts the first line's
        // top near the padding.
        float y = pad + paintOrderNum.getTextSize();

        // Order number (center, bold)
        drawCentered(canvas, "注文番号: " + orderCode, y, paintOrderNum, w);
        y += paintOrderNum.getTextSize() + ls;

        // Date string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        String dateStr = "受付: " + sdf.format(new Date());
        drawCentered(canvas, dateStr, y, paintDate, w);
        y += paintDate.getTextSize() + sectionGap;

        // Table name or Takeout badge
        if (isTakeout && takeoutCounter > 0) {
            String padded = String.format("%04d", takeoutCounter);
            String takeoutNumber;
            if ("qr".equals(takeoutSource)) {
                takeoutNumber = "QR#" + padded;
            } else if ("kiosk_offline".equals(takeoutSource)) {
                takeoutNumber = "KF#" + padded;
            } else if ("kiosk".equals(takeoutSource)) {
                takeoutNumber = "K#" + padded;
            } else {
                takeoutNumber = "#" + padded;
            }
            drawCentered(canvas, takeoutNumber, y, paintTakeout, w);
            y += paintTakeout.getTextSize() + ls;
        } else if (tableName != null && !tableName.isEmpty()) {
            drawCentered(canvas, tableName, y, paintTable, w);
            y += paintTable.getTextSize() + ls;
        }

        // Divider
        drawCentered(canvas, div, y, paintDivider, w);
        y += paintDivider.getTextSize() + sectionGap;

        // Order items
        int totalQuantity = 0;
        double totalAmount = 0;

        // Items are separated by half a sectionGap (4 px), while the estimate added a full gap per
        // item.
        for (int idx = 0; idx < items.size(); idx++) {
            OrderItem item = items.get(idx);

            // Blank spacing between items
            if (idx > 0) y += sectionGap / 2f;

            // Item name + quantity (left-aligned, wrapped)
            String itemText = item.quantity + " x " + item.name;
            // The quantity prefix wraps together with the name. Lines advance by text size plus 2
            // px, as in the estimate.
            List<String> nameLines = wrapText(itemText, textWidth, paintItem);
            for (String line : nameLines) {
                canvas.drawText(line, pad, y, paintItem);
                y += paintItem.getTextSize() + 2f;
            }
            // Item notes (indented, wrapped)
            if (item.notes != null && !item.notes.isEmpty()) {
                // The wrap width is reduced by 16 px to match the indent.
                for (String line : wrapText("※ " + item.notes, textWidth - 16, paintOption)) {
                    canvas.drawText(line, pad + 16, y, paintOption);
                    y += paintOption.getTextSize() + 2f;
                }
            }

            // Options (indented, + sign)
            for (Option opt : item.selectedOptions) {
                // Options and toppings are not wrapped, so long text runs past the right edge.
                canvas.drawText("+ " + opt.optionName, pad + 16, y, paintOption);
                y += paintOption.getTextSize() + 2f;
            }

            // Toppings (indented, bullet + qty)
            for (Topping t : item.selectedToppings) {
                canvas.drawText("• " + t.quantity + " x " + t.name, pad + 16, y, paintOption);
                y += paintOption.getTextSize() + 2f;
            }

            // Update totals
            totalQuantity += item.quantity;
            // For example, price 500 with options 50 and 30, quantity 2, and one topping priced
            // 100 with quantity 3 gives 2 × 580 + 300 = 1460. Topping cost is not multiplied by
            // the item quantity.
            double baseWithOpts = item.price;
            for (Option opt : item.selectedOptions) baseWithOpts += opt.optionPrice;
            double toppingsSub = 0;
            for (Topping t : item.selectedToppings) toppingsSub += t.price * t.quantity;
            totalAmount += item.quantity * baseWithOpts + toppingsSub;
        }

        // Bottom margin before totals
        y += sectionGap / 2f;

        // Divider before totals
        drawCentered(canvas, div, y, paintDivider, w);
        y += paintDivider.getTextSize() + ls;

        // Total amount (left label + right value)
        drawTwoCol(canvas, "合計", "¥" + String.format(Locale.JAPAN, "%,.0f", totalAmount), y, paintTotal, w, pad);
        y += paintTotal.getTextSize() + ls;

        // Item count (left label + right value)
        drawTwoCol(canvas, "商品数", totalQuantity + " 個", y, paintCount, w, pad);
        y += paintCount.getTextSize() + ls;

        // Order notes (特記事項)
        if (orderNotes != null && !orderNotes.isEmpty()) {
            y += sectionGap / 2f;
            drawCentered(canvas, div, y, paintDivider, w);
            y += paintDivider.getTextSize() + sectionGap;
            canvas.drawText("特記事項:", pad, y, paintNotesBold);
            y += paintNotesBold.getTextSize() + ls;
            List<String> noteLines = wrapText(orderNotes, textWidth, paintNotes);
            for (String line : noteLines) {
                canvas.drawText(line, pad, y, paintNotes);
                y += paintNotes.getTextSize() + 2f;
            }
        }

        // Customer info section: お客様, 受取 (prominent), 支払方法, 電話, メール
        if (hasCustomerInfo) {
            y += sectionGap / 2f;
            drawCentered(canvas, div, y, paintDivider, w);
            y += paintDivider.getTextSize() + sectionGap;

            if (notEmpty(customerName)) {
                canvas.drawText("お客様: " + customerName, pad, y, paintInfoLabel);
                y += paintInfoLabel.getTextSize() + ls + 2;
            }
            if (hasPickup) {
                // Build date + time display strings
                String dispDate = "";
                String dispTime = "";
                if (notEmpty(pickupTime)) {
                    // There are three paths. A value containing 'T' is parsed as ISO and shown in
                    // Tokyo time. A value containing ':' is treated as a plain time. Anything else
                    // sets nothing.
                    String t = pickupTime.trim();
                    // Check if pickupTime is a full ISO date (contains 'T')
                    if (t.contains("T")) {
                        // Parse ISO date from pickupTime
                        try {
                            SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                            isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // Strip fractional seconds; a Z or an offset such as +09:00 is read, and
                            // a time without either is taken as UTC
                            String cleaned = t.replaceAll("\\.\\d+", "");
                            // For example, "…T01:30:00.123Z" loses ".123", parses as 01:30 UTC and
                            // is shown as 10:30. A value without a zone gets "Z" appended and is
                            // read as UTC.
                            if (!cleaned.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")) cleaned += "Z";
                            Date parsed = isoFmt.parse(cleaned);
                            if (parsed != null) {
                                SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
                                // Date and time are both rendered in Asia/Tokyo whatever the
                                // device zone, so a UTC time from 15:00 onward shows the next
                                // day's date.
                                dateFmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                                SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.JAPAN);
                                timeFmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                                dispDate = dateFmt.format(parsed);
                                dispTime = timeFmt.format(parsed);
                            }
                        } catch (Exception ignored) {
                            // Fallback: extract date part
                            int tIdx = t.indexOf('T');
                            dispDate = t.substring(0, tIdx).replace('-', '/');
                        }
                    } else if (t.contains(":")) {
                        // Plain time string like "10:30" or "10:30:00"
                        dispTime = t.length() > 5 ? t.substring(0, 5) : t;
                    }
                }
                // If pickupDate provided separately, use it for date display
                if (dispDate.isEmpty() && notEmpty(pickupDate)) {
                    // pickupDate is used only when no date came from pickupTime. Anything after
                    // 'T' is dropped and '-' becomes '/'.
                    String d = pickupDate.trim();
                    if (d.contains("T")) d = d.substring(0, d.indexOf('T'));
                    dispDate = d.replace('-', '/');
                }

                // Prominent pickup datetime (bigger font)
                Paint paintPickup = makePaint(sf * 38f, true);
                y += sectionGap;
                canvas.drawText("受取:", pad, y, paintInfoLabel);
                y += paintInfoLabel.getTextSize() + ls + 6;
                // If both strings are empty, for example pickupTime "noon" with no pickupDate,
                // only the "受取:" label is drawn.
                if (!dispDate.isEmpty() && !dispTime.isEmpty()) {
                    // Date and time share one centred line, separated by six spaces.
                    drawCentered(canvas, dispDate + "      " + dispTime, y, paintPickup, w);
                    y += paintPickup.getTextSize() + ls + 8;
                } else if (!dispDate.isEmpty()) {
                    drawCentered(canvas, dispDate, y, paintPickup, w);
                    y += paintPickup.getTextSize() + ls + 8;
                } else if (!dispTime.isEmpty()) {
                    drawCentered(canvas, dispTime, y, paintPickup, w);
                    y += paintPickup.getTextSize() + ls + 8;
                }
                y += sectionGap;
            }
            if (notEmpty(paymentMethod)) {
                canvas.drawText("支払方法: " + paymentMethod, pad, y, paintInfoValue);
                y += paintInfoValue.getTextSize() + ls + 2;
            }
            if (notEmpty(customerPhone)) {
                canvas.drawText("電話: " + customerPhone, pad, y, paintInfoValue);
                y += paintInfoValue.getTextSize() + ls + 2;
            }
            if (notEmpty(customerEmail)) {
                canvas.drawText("メール: " + customerEmail, pad, y, paintInfoValue);
                y += paintInfoValue.getTextSize() + ls + 2;
            }
        }

        // Bottom padding
        y += sectionGap * 8;

        // Crop bitmap to actual drawn content height
        int finalHeight = Math.max((int) y, 200);
        // The crop source region must fit inside the bitmap, so the height is capped at the
        // allocated height. Content drawn past it is cut off.
        finalHeight = Math.min(finalHeight, height);
        return Bitmap.createBitmap(bitmap, 0, 0, w, finalHeight);
    }

    // ── Encode Bitmap to Base64 ────────────────────────────────────────────────

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. NO_WRAP returns a single line
        // with no newline characters.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
    }

    // ── Utility helpers ────────────────────────────────────────────────────────

    private static Paint makePaint(float textSize, boolean bold) {
        // Text is anti-aliased and black. The non-bold paints keep the default typeface.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        p.setColor(Color.BLACK);
        if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
        return p;
    }

    private static String getString(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        return v instanceof String ? (String) v : def;
    }

    private static int getInt(Map<String, Object> map, String key, int def) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private static double getDouble(Map<String, Object> map, String key, double def) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    private static boolean notEmpty(String s) {
        // Only null and "" count as empty. "  " counts as content.
        return s != null && !s.isEmpty();
    }

    /**
     * Extract HH:mm time from an ISO 8601 date string (e.g., "yyyy-MM-ddT13:03:00+09:00" → "13:03").
     * Returns empty string if no time is found or time is midnight (00:00).
     */
    private static String extractTimeFromISO(String iso) {
        // Cuts the string after the first 'T' and drops everything from the first 'Z' or '+'. It
        // then keeps the first five characters, so a "-05:00" suffix is discarded by that cut
        // instead. For example, "…T13:03:00-05:00" gives "13:03".
        int tIdx = iso.indexOf('T');
        if (tIdx < 0) return "";
        String timePart = iso.substring(tIdx + 1);
        // Strip timezone suffix (Z or +hh:mm)
        int zIdx = timePart.indexOf('Z');
        if (zIdx >= 0) timePart = timePart.substring(0, zIdx);
        int plusIdx = timePart.indexOf('+');
        if (plusIdx >= 0) timePart = timePart.substring(0, plusIdx);
        // Take HH:mm (first 5 chars)
        if (timePart.length() >= 5) {
            String hhmm = timePart.substring(0, 5);
            // "00:00" is treated as no time and returned as "".
            return "00:00".equals(hhmm) ? "" : hhmm;
        }
        return "";
    }
}
