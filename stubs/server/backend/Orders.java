package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookings of goods: booking (one booking per shop whose goods are booked), a shop's bookings by status
 * ("0" unpaid, "1" to send, "2" sent, "3" finished) and the buyer's bookings. Goods are rows of the table "goods"
 * with "userid" and "type" (the shop: its owner and role, "2" enterprise or "3" 三农), "goodsname", "price" and
 * "photo".
 */
public class Orders {

    static void register(Backend b) {
        registerBuyer(b);
        // goods = [{"id":..,"count":..},...]; paymentway "1" cash on delivery (to send at once), "2" Alipay (unpaid)
        b.on("url_book_goods", r -> {
            JSONObject user = r.user();
            Map<String, JSONObject> bookings = new LinkedHashMap<>();
            try {
                JSONArray goods = new JSONArray(r.param("goods"));
                for (int i = 0; i < goods.length(); i++) {
                    JSONObject item = goods.getJSONObject(i);
                    JSONObject row = b.find("goods", "id", item.getString("id"));
                    int count = Integer.parseInt(item.getString("count").trim());
                    if (row == null || count < 1) {
                        throw new Backend.Refusal("201");
                    }
                    String shop = row.optString("userid") + "/" + row.optString("type");
                    JSONObject booking = bookings.computeIfAbsent(shop, k -> newBooking(user, row, r.param("paymentway")));
                    booking.getJSONArray("goods").put(Backend.object("id", row.optString("id"), "goodid", row.optString("id"),
                            "goodsname", row.optString("goodsname"), "price", row.optString("price"),
                            "photo", row.optString("photo"), "icon", row.optString("photo"), "count", String.valueOf(count)));
                    BigDecimal price = new BigDecimal(row.optString("price")).multiply(BigDecimal.valueOf(count));
                    Backend.put(booking, "goodsprice", new BigDecimal(booking.getString("goodsprice")).add(price).toPlainString());
                    Backend.put(booking, "number", String.valueOf(booking.getInt("number") + count));
                }
            } catch (JSONException | NumberFormatException e) {
                throw new Backend.Refusal("201");
            }
            JSONArray reply = new JSONArray();
            for (JSONObject booking : bookings.values()) {
                b.insert("bookings", booking);
                String total = new BigDecimal(booking.optString("goodsprice")).add(new BigDecimal(booking.optString("sendprice"))).toPlainString();
                String orderid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + booking.optString("id");
                List<String> names = new ArrayList<>();
                JSONArray goods = booking.optJSONArray("goods");
                for (int i = 0; i < goods.length(); i++) {
                    names.add(goods.optJSONObject(i).optString("goodsname"));
                }
                Backend.put(booking, "totalprice", total);
                Backend.put(booking, "orderid", orderid);
                Backend.put(booking, "book_desc", String.join("、", names));
                // the order as Alipay's PayTask.pay takes it
                Backend.put(booking, "pay_str", "out_trade_no=\"" + orderid + "\"&subject=\"" + booking.optString("book_desc")
                        + "\"&body=\"" + booking.optString("book_desc") + "\"&total_fee=\"" + total
                        + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"");
                reply.put(Backend.object("orderid", orderid, "pay_str", booking.optString("pay_str")));
            }
            return reply;
        });
        // the bookings of the caller's shop of the role "type", of a status ("" all), paged by "itme"
        b.on("url_reservation_record", r -> {
            JSONObject user = r.user();
            String type = r.param("type");
            if (!type.equals("2") && !type.equals("3")) {
                throw new Backend.Refusal("201");
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject booking : b.select("bookings", "shopid", user.optString("uid"))) {
                if (booking.optString("shoptype").equals(type)
                        && (r.param("status").isEmpty() || booking.optString("status").equals(r.param("status")))) {
                    rows.add(booking);
                }
            }
            List<JSONObject> page = Backend.page(rows, r.param("itme"), 15);
            return Backend.object("pageitem", page.size(), "item", Backend.array(page));
        });
    }

    /** The buyer's side: the caller's bookings of a status ("" all), paged by "itme", and one of them by id. */
    private static void registerBuyer(Backend b) {
        b.on("url_get_pay_goods_list", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject booking : b.select("bookings", "userid", r.user().optString("uid"))) {
                if (r.param("status").isEmpty() || booking.optString("status").equals(r.param("status"))) {
                    rows.add(booking);
                }
            }
            List<JSONObject> page = Backend.page(rows, r.param("itme"), 15);
            return Backend.object("pageitem", page.size(), "item", Backend.array(page));
        });
        b.on("get_goods_booking_details", r -> {
            JSONObject booking = b.find("bookings", "id", r.param("id"));
            if (booking == null || !booking.optString("userid").equals(r.user().optString("uid"))) {
                throw new Backend.Refusal("201");
            }
            return booking;
        });
    }

    private static JSONObject newBooking(JSONObject user, JSONObject goods, String paymentway) {
        return Backend.object("shopid", goods.optString("userid"), "shoptype", goods.optString("type"),
                "userid", user.optString("uid"), "status", "1".equals(paymentway) ? "1" : "0", "paymentway", paymentway,
                "goods", new JSONArray(), "number", "0", "goodsprice", "0", "sendprice", "0", "totalprice", "0",
                "contact", user.optString("name"), "phone", user.optString("phone"), "address", user.optString("address"),
                "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "senddate", "", "sendway", "",
                "distance", "", "book_desc", "", "remark", "", "orderid", "");
    }
}
