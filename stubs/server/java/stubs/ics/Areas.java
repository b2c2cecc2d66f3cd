// Stand-in for the hotel's ICS server: the calls of the app's areas after the start flow (home screen,
// messages, sub-menus and info pages, requests, stores and orders, account, weather, events, flights,
// cards, mobile key). Each answer is built from the data file and from what earlier calls stored.
package stubs.ics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Areas {

    // the XML saves of service requests, with the order-history type each one files under
    private static final String[][] REQUEST_SAVES = {
            {"WSGuestService.asmx/SaveConciergeRequest", "Concierge"},
            {"WSGuestService.asmx/SaveCustomRequest", "Custom Request"},
            {"WSGuestService.asmx/SaveGolfRequest", "Golf"},
            {"WSGuestService.asmx/SavePersonalTrainerRequest", "Personal Trainer"},
            {"WSHouseKeeping.asmx/SaveEngineeringRequest", "Engineering"},
            {"WSHouseKeeping.asmx/SaveCleaningRequest", "Housekeeping"},
            {"WSWakeupService.asmx/SaveWakeupRequest", "Wake Up Call"},
            {"WSTransportationService.asmx/SaveLuxuryRequest", "Luxury"},
            {"WSTransportationService.asmx/SaveTaxiRequest", "Taxi"},
            {"WSTransportationService.asmx/SaveRailwayRequest", "Railway"},
            {"WSTransportationService.asmx/SaveAirShuttleRequest", "Airport Shuttle"},
            {"WSTransportationService.asmx/SaveRentCarRequest", "Rent A Car"},
            {"WSValetParking.asmx/SaveCustomRequest", "Custom Valet"},
            {"WSValetParking.asmx/SaveParkingRequest", "Valet Parking"},
            {"WSDiningService.asmx/SaveRestaurantRequest", "Restaurant Reservation"},
    };

    // store type -> service prefix, as the client's StoreType names them
    private static final String[][] STORES = {
            {"DINING", "WSDiningService.asmx/", "getDiningStore", "GetAllDiningMenus", "SaveDiningOrder"},
            {"SPA", "WSSpaService.asmx/", "getSpaStore", "GetAllSpaMenus", "SaveSpaOrderMulOptionSet"},
            {"LAUNDRY_VALET", "WSLaundryValetStore.asmx/", "getLaundryValetStore", "GetAllLaundryValetStore", "SaveLaundryOrderMulOptionSet"},
            {"REQUEST_ITEM", "WSRequestItemStore.asmx/", "getRequestItemStore", "", "SaveRequestItemOrder"},
            {"CUSTOM", "WSDynamicStore.asmx/", "getDynamicStoreInfo", "GetAllCustomMenus", "SaveStoreOrderMulOptionSet"},
    };

    static void register(final IcsServer ics) {
        home(ics);
        menusAndPages(ics);
        requests(ics);
        stores(ics);
        account(ics);
        eventsAndFlights(ics);
        cards(ics);
    }

    private static String s(JsonObject in, String key) {
        return IcsServer.s(in, key);
    }

    private static JsonObject typed(JsonObject object, String type) {
        JsonObject result = object.deepCopy();
        result.addProperty("__type", type);
        return result;
    }

    private static JsonObject result(boolean value) {
        JsonObject result = new JsonObject();
        result.addProperty("Result", value);
        return result;
    }

    // ---------------------------------------------------------------- home screen

    private static void home(final IcsServer ics) {
        ics.json("WSAdvertisingService.asmx/getUserAdvertisings", in -> {
            String guestId = s(in, "guestId");
            JsonArray result = new JsonArray();
            for (JsonElement e : ics.dataArray(ics.data(), "advertisings")) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                String id = s(ad, "AdvertisingId");
                int views = 0;
                int mine = 0;
                for (JsonObject view : ics.records(IcsServer.AD_VIEWS)) {
                    if (id.equals(s(view, "AdvertisingId"))) {
                        views++;
                        if (guestId.equals(s(view, "GuestId"))) {
                            mine++;
                        }
                    }
                }
                int perUser = ad.get("PerUser").getAsInt();
                if (perUser > 0 && mine >= perUser) {
                    continue;
                }
                if (ad.has("startDay")) {
                    ZonedDateTime today = ics.hotelNow().truncatedTo(ChronoUnit.DAYS);
                    ad.addProperty("StartDate", IcsServer.fmt(today.plusDays(ad.remove("startDay").getAsLong()), "M/d/yyyy h:mm:ss a"));
                    ad.addProperty("EndDate", IcsServer.fmt(today.plusDays(ad.remove("endDay").getAsLong()).minusSeconds(1), "M/d/yyyy h:mm:ss a"));
                }
                ad.addProperty("Impressions", views);
                result.add(typed(ad, "AdvertisingInfo"));
            }
            return result;
        });
        ics.xml("WSAdvertisingService.asmx/SaveAdvertisingView", in -> {
            JsonElement ads = in.getAsJsonObject("AdvertisingInfo").get("Advertising");
            JsonArray list = ads.isJsonArray() ? ads.getAsJsonArray() : new JsonArray();
            if (!ads.isJsonArray()) {
                list.add(ads);
            }
            for (JsonElement ad : list) {
                JsonObject view = ad.getAsJsonObject().deepCopy();
                view.addProperty("GuestId", s(in, "GuestId"));
                view.addProperty("LanguageId", s(in, "LanguageId"));
                ics.keep(IcsServer.AD_VIEWS, view);
            }
            return true;
        });
        ics.xml("WSAdvertisingService.asmx/SaveAdvertisingAccess", in -> {
            ics.keep(IcsServer.AD_CLICKS, in);
            return true;
        });
        ics.json("QA.asmx/ActivityAccess", in -> {
            ics.keep(IcsServer.ACTIVITY, in);
            return new JsonPrimitive(true);
        });
        ics.json("WSSystemFunction.asmx/PlayVideo", in -> {
            ics.keep(IcsServer.VIDEO_PLAYS, in);
            return new JsonPrimitive(true);
        });
        ics.json("WSGuestUser.asmx/GuestPurchasePremium", in -> {
            JsonObject guest = ics.guest(s(in, "guestId"));
            if (guest == null) {
                return ics.user(null);
            }
            // No payment is taken here: the guest stays as the hotel has them (premium only when
            // setPremiumExpiry granted it); the attempt is kept.
            JsonObject purchase = in.deepCopy();
            purchase.addProperty("price", s(ics.dataObject("hotel"), "premiumUnlockPrice"));
            Long until = ics.premium(s(guest, "GuestUserId"));
            purchase.addProperty("until", until == null ? 0 : until);
            ics.keep(IcsServer.PURCHASES, purchase);
            return ics.user(guest);
        });
        ics.json("WSGuestUser.asmx/sendEmail", in -> {
            ics.keep(IcsServer.EMAILS, in);
            return new JsonPrimitive(true);
        });
    }

    // ---------------------------------------------------------------- sub-menus, info pages, map

    private static void menusAndPages(final IcsServer ics) {
        ics.json("WSGuestService.asmx/getUserLAMenus", in -> ics.menusOf("Local Attractions"));
        ics.json("WSGuestService.asmx/getUserRecreationMenus", in -> ics.menusOf("Recreation"));
        ics.json("WSTransportationService.asmx/getUserTransportationMenus", in -> {
            // the airline section's menus come from getUserAirlineInfo
            JsonArray result = new JsonArray();
            for (JsonElement e : ics.menusOf("Transportation")) {
                if (!s(e.getAsJsonObject(), "SystemFunction").equals("Airline Information")) {
                    result.add(e);
                }
            }
            return result;
        });
        ics.json("WSHouseKeeping.asmx/getUserTopMenus", in -> ics.menusOf("Housekeeping"));
        ics.json("WSDiningService.asmx/getUserRestaurantMenus", in -> ics.menusOf("Dining"));
        ics.json("WSPartners.asmx/getUserPartnerMenus", in -> {
            JsonObject menu = findMenu(ics, ics.allMenus(), s(in, "menuId"), s(in, "mainmenuId"));
            return ics.menuList(menu == null ? new JsonArray() : ics.dataArray(menu, "ChildMenus"));
        });
        ics.json("WSTransportationService.asmx/GetTransportationSections", in -> {
            JsonArray result = new JsonArray();
            for (JsonElement e : ics.menusOf("Transportation")) {
                JsonObject section = new JsonObject();
                section.addProperty("SystemFunction", s(e.getAsJsonObject(), "SystemFunction"));
                result.add(section);
            }
            return result;
        });
        ics.json("WSDiningService.asmx/getUserDiningSections", in -> {
            JsonObject result = new JsonObject();
            result.add("DiningInfo", ics.dataObject("diningInfo"));
            return result;
        });
        ics.json("WSGuestService.asmx/getHotelInfo", in -> {
            JsonObject info = typed(ics.dataObject("hotelInformation"), "GenericInformation");
            JsonArray subs = new JsonArray();
            for (JsonElement e : ics.dataArray(info, "SubSections")) {
                subs.add(typed(e.getAsJsonObject(), "GenericSubSection"));
            }
            info.add("SubSections", subs);
            return info;
        });
        IcsServer.Api section = in -> {
            JsonElement found = ics.dataObject("sections").get(s(in, "sectionId"));
            return found == null ? null : typed(found.getAsJsonObject(), "GenericSubSection");
        };
        ics.json("WSGuestService.asmx/getLASectionInfo", section);
        ics.json("WSGuestService.asmx/getRecreationSectionInfo", section);
        ics.json("WSDiningService.asmx/getRestaurantById", in -> {
            JsonElement found = ics.dataObject("restaurants").get(s(in, "restaurantId"));
            return found == null ? null : typed(found.getAsJsonObject(), "GenericSubSection");
        });
        ics.json("WSGuestService.asmx/getMapDirectionInfo", in -> ics.dataObject("mapDirections"));
        ics.json("WSSystemFunction.asmx/getSMSProviders", in -> ics.dataArray(ics.data(), "smsProviders"));
        ics.json("WSSystemFunction.asmx/GetSettingValueByKey", in -> {
            JsonElement value = ics.dataObject("settingValues").get(s(in, "key"));
            return value == null ? new JsonPrimitive("") : value;
        });
    }

    private static JsonObject findMenu(IcsServer ics, JsonArray menus, String menuId, String linksMenuId) {
        for (JsonElement e : menus) {
            JsonObject menu = e.getAsJsonObject();
            if (!menuId.isEmpty() && menuId.equals(s(menu, "MenuId"))
                    || !linksMenuId.isEmpty() && !linksMenuId.startsWith("00000000") && linksMenuId.equals(s(menu, "LinksMenuId"))) {
                return menu;
            }
            JsonObject child = findMenu(ics, ics.dataArray(menu, "ChildMenus"), menuId, linksMenuId);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- service requests

    private static void requests(final IcsServer ics) {
        final JsonObject info = ics.dataObject("requestInfo");
        ics.json("WSGuestService.asmx/getConciergeInfo", in -> info.getAsJsonObject("concierge"));
        ics.json("WSGuestService.asmx/getCustomInfo", in -> pick(info, "custom", s(in, "menuId"), null));
        ics.json("WSValetParking.asmx/getCustomInfo", in -> pick(info, "customValet", s(in, "menuId"), "ValetParkingInfo"));
        ics.json("WSValetParking.asmx/getValetParkingInfo", in -> typed(info.getAsJsonObject("valet"), "ValetParkingInfo"));
        ics.json("WSHouseKeeping.asmx/getEngineeringInfo", in -> typed(info.getAsJsonObject("engineering"), "EngineeringInfo"));
        ics.json("WSHouseKeeping.asmx/getHKSectionInfo", in -> pick(info, "sections", s(in, "sectionId"), "SectionInfo"));
        ics.json("WSWakeupService.asmx/getWakeupInfo", in -> typed(info.getAsJsonObject("wakeup"), "WakeupInfo"));
        ics.json("WSTransportationService.asmx/getTransportationDetail", in -> pick(info, "transport", s(in, "detailId"), null));
        ics.json("WSGuestUser.asmx/getAccess", in -> {
            for (JsonElement e : ics.dataArray(ics.data(), "guests")) {
                if (s(in, "AccessCode").equals(s(e.getAsJsonObject(), "AccessCode"))) {
                    return result(true);
                }
            }
            return result(false);
        });
        ics.json("WSGuestUser.asmx/getAccessLastName", in -> {
            JsonObject guest = ics.guestInRoom(s(in, "roomNo"));
            return result(guest != null && s(guest, "LastName").equalsIgnoreCase(s(in, "lastName").trim()));
        });
        for (final String[] save : REQUEST_SAVES) {
            ics.xml(save[0], in -> {
                checkGuest(ics, in, "RoomID", "GuestName");
                JsonObject request = in.deepCopy();
                request.addProperty("method", save[0]);
                ics.keep(IcsServer.REQUESTS, request);
                String description = firstOf(in, "RequestType", "systemFunction", "item", "Description");
                history(ics, s(in, "GuestId"), save[1], description.isEmpty() ? save[1] : description,
                        ics.clientTime(s(in, "RequestDateTime")), null);
                return true;
            });
        }
    }

    private static JsonObject pick(JsonObject parent, String group, String id, String type) {
        JsonElement found = parent.getAsJsonObject(group).get(id);
        if (found == null) {
            return null;
        }
        return type == null ? found.getAsJsonObject() : typed(found.getAsJsonObject(), type);
    }

    private static String firstOf(JsonObject in, String... keys) {
        for (String key : keys) {
            if (!s(in, key).isEmpty()) {
                return s(in, key);
            }
        }
        return "";
    }

    /** A room given with a save must hold a guest whose last name is in the name given; "Unknown" (an
     *  off-site guest) or an empty room is taken as is. */
    private static void checkGuest(IcsServer ics, JsonObject in, String roomKey, String nameKey) throws IcsServer.Unauthorized {
        String room = s(in, roomKey);
        if (room.isEmpty() || room.equalsIgnoreCase("Unknown")) {
            return;
        }
        JsonObject guest = ics.guestInRoom(room);
        if (guest == null || !s(in, nameKey).toLowerCase(Locale.US).contains(s(guest, "LastName").toLowerCase(Locale.US))) {
            throw new IcsServer.Unauthorized();
        }
    }

    /** Files an entry in the guest's order history (GetMyAccountOrderHistory) and, with a price, in the
     *  folio (GetFolioCharge). */
    private static void history(IcsServer ics, String guestId, String type, String description, ZonedDateTime due,
            JsonObject money) {
        JsonObject entry = new JsonObject();
        entry.addProperty("guest", guestId);
        entry.addProperty("OrderID", String.valueOf(ics.nextOrderNumber()));
        entry.addProperty("Status", "Pending");
        entry.addProperty("Type", type);
        entry.addProperty("Description", description);
        entry.addProperty("dueAt", due.toInstant().toEpochMilli());
        ics.data().getAsJsonArray("orderHistory").add(entry);
        if (money != null) {
            JsonObject charge = money.deepCopy();
            charge.addProperty("guest", guestId);
            charge.addProperty("OrderID", s(entry, "OrderID"));
            charge.addProperty("Type", type);
            charge.addProperty("Description", description);
            charge.addProperty("dueAt", due.toInstant().toEpochMilli());
            ics.data().getAsJsonArray("folio").add(charge);
        }
    }

    // ---------------------------------------------------------------- stores and orders

    private static JsonObject store(IcsServer ics, String type, JsonObject in) {
        JsonObject stores = ics.dataObject("stores");
        if (type.equals("CUSTOM")) {
            String id = firstOf(in, "mainMenuId", "storeId", "MainMenuId");
            JsonElement custom = stores.getAsJsonObject("CUSTOM").get(id);
            return custom == null ? new JsonObject() : custom.getAsJsonObject();
        }
        return stores.getAsJsonObject(type);
    }

    private static void stores(final IcsServer ics) {
        for (final String[] st : STORES) {
            final String type = st[0];
            ics.json(st[1] + st[2], in -> store(ics, type, in).getAsJsonObject("info"));
            if (!st[3].isEmpty()) {
                ics.json(st[1] + st[3], in -> {
                    JsonArray menus = ics.dataArray(store(ics, type, in), "menus");
                    for (JsonElement menu : menus) {
                        if (!menu.getAsJsonObject().has("ChildMenus")) {
                            menu.getAsJsonObject().add("ChildMenus", new JsonArray());
                        }
                    }
                    return menus;
                });
            }
            ics.json(st[1] + (type.equals("REQUEST_ITEM") ? "getRequestItems" : "getItemsByMenu"), in -> {
                JsonObject items = store(ics, type, in).getAsJsonObject("items");
                String menu = type.equals("CUSTOM") ? s(in, "subMenuId") : s(in, "menuId");
                JsonElement list = items.get(menu);
                return list == null ? new JsonArray() : list;
            });
            if (!type.equals("REQUEST_ITEM")) {
                final String itemKey = type.equals("DINING") ? "DiningItemId" : type.equals("SPA") ? "SpaItemId"
                        : type.equals("LAUNDRY_VALET") ? "LaundryItemId" : "StoreItemId";
                ics.json(st[1] + "getOptionSets", in -> {
                    String item = s(in, itemKey);
                    JsonObject holder = type.equals("CUSTOM") ? customStoreOf(ics, item) : store(ics, type, in);
                    JsonElement sets = holder.getAsJsonObject("optionSets").get(item);
                    return sets == null ? new JsonArray() : sets;
                });
            }
            ics.xml(st[1] + st[4], in -> {
                checkGuest(ics, in, "RoomNumber", "GuestName");
                JsonObject order = in.deepCopy();
                order.addProperty("method", st[1] + st[4]);
                order.addProperty("storeType", type);
                ics.keep(IcsServer.ORDERS, order);
                JsonObject money = new JsonObject();
                money.addProperty("ServiceFee", amount(in, "DeliveryFee"));
                money.addProperty("Tax", amount(in, "Tax"));
                money.addProperty("Gratuity", amount(in, "Gratuity"));
                money.addProperty("Price", amount(in, "SubTotal"));
                String name = s(store(ics, type, in).getAsJsonObject("info"), "StoreName");
                history(ics, s(in, "GuestId"), name, name + " order", ics.clientTime(s(in, "RequestDateTime")), money);
                return true;
            });
        }
        ics.json("WSDiningService.asmx/getUpSellCategoriesbyTime", in -> {
            JsonArray result = new JsonArray();
            for (JsonElement e : ics.dataArray(ics.dataObject("stores").getAsJsonObject("DINING"), "categories")) {
                JsonObject category = e.getAsJsonObject().deepCopy();
                category.remove("items");
                result.add(category);
            }
            return result;
        });
        ics.json("WSDiningService.asmx/getItemsByCategory", in -> {
            JsonObject category = ics.find(ics.dataArray(ics.dataObject("stores").getAsJsonObject("DINING"), "categories"),
                    "CategoryId", s(in, "categoryId"));
            return category == null ? new JsonArray() : ics.dataArray(category, "items");
        });
        ics.json("WSSpaService.asmx/CheckActivityAvailabilityInfo", in -> spaAvailability(ics, in));
    }

    private static JsonObject customStoreOf(IcsServer ics, String itemId) {
        for (Map.Entry<String, JsonElement> e : ics.dataObject("stores").getAsJsonObject("CUSTOM").entrySet()) {
            if (e.getValue().getAsJsonObject().getAsJsonObject("optionSets").has(itemId)) {
                return e.getValue().getAsJsonObject();
            }
        }
        JsonObject none = new JsonObject();
        none.add("optionSets", new JsonObject());
        return none;
    }

    private static String amount(JsonObject in, String key) {
        try {
            return new BigDecimal(s(in, key).replaceAll("[^0-9.\\-]", "")).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "0.00";
        }
    }

    /** Books the asked slot when no earlier booking of the same treatment holds it; otherwise offers the
     *  next free hours within the spa's opening hours. */
    private static JsonObject spaAvailability(IcsServer ics, JsonObject in) {
        JsonObject spa = ics.dataObject("stores").getAsJsonObject("SPA");
        JsonArray bookings = ics.dataArray(spa, "bookings");
        spa.add("bookings", bookings);
        ZonedDateTime asked = ics.clientTime(s(in, "SelectDateTime")).truncatedTo(ChronoUnit.MINUTES);
        JsonObject result = new JsonObject();
        result.addProperty("Success", true);
        if (free(bookings, s(in, "ChargeCode"), asked, spa)) {
            String id = "SPA-" + ics.nextOrderNumber();
            JsonObject booking = new JsonObject();
            booking.addProperty("ReservationId", id);
            booking.addProperty("ChargeCode", s(in, "ChargeCode"));
            booking.addProperty("at", asked.toInstant().toEpochMilli());
            booking.addProperty("guestId", s(in, "guestId"));
            booking.addProperty("GuestName", s(in, "GuestName"));
            booking.addProperty("Therapist", s(in, "Therapist"));
            bookings.add(booking);
            result.addProperty("ReservationId", id);
            result.addProperty("Status", "Booked");
            result.addProperty("Message", "");
            result.addProperty("ReservationTime", "/Date(" + asked.toInstant().toEpochMilli() + ")/");
            result.add("AvailableDateTimes", null);
        } else {
            result.addProperty("ReservationId", "");
            result.addProperty("Status", "Unavailable");
            result.addProperty("Message", "That time is taken; please pick another.");
            result.addProperty("ReservationTime", "/Date(" + asked.toInstant().toEpochMilli() + ")/");
            JsonArray times = new JsonArray();
            ZonedDateTime next = asked.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            for (int i = 0; i < 24 && times.size() < 3; i++, next = next.plusHours(1)) {
                if (free(bookings, s(in, "ChargeCode"), next, spa)) {
                    JsonObject time = new JsonObject();
                    time.addProperty("time", "/Date(" + next.toInstant().toEpochMilli() + ")/");
                    times.add(time);
                }
            }
            result.add("AvailableDateTimes", times);
        }
        return result;
    }

    private static boolean free(JsonArray bookings, String chargeCode, ZonedDateTime at, JsonObject spa) {
        if (at.getHour() < spa.get("openHour").getAsInt() || at.getHour() >= spa.get("closeHour").getAsInt()) {
            return false;
        }
        long millis = at.toInstant().toEpochMilli();
        for (JsonElement e : bookings) {
            JsonObject booking = e.getAsJsonObject();
            if (chargeCode.equals(s(booking, "ChargeCode")) && Math.abs(booking.get("at").getAsLong() - millis) < 3600000L) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- my account

    private static void account(final IcsServer ics) {
        ics.json("WSMyAccount.asmx/GetMyAccountOrderHistory", in -> entries(ics, "orderHistory", s(in, "guestId"), false));
        ics.json("WSMyAccount.asmx/GetFolioCharge", in -> entries(ics, "folio", s(in, "guestId"), true));
        ics.xml("WSMyAccount.asmx/SaveCheckoutRequest", in -> {
            JsonObject guest = ics.guest(s(in, "GuestId"));
            if (guest == null) {
                return false;
            }
            ics.keep(IcsServer.CHECKOUTS, in);
            guest.addProperty("Status", "Checkout Requested");
            return true;
        });
    }

    private static JsonArray entries(IcsServer ics, String kind, String guestId, boolean money) {
        JsonArray result = new JsonArray();
        int n = 0;
        for (JsonElement e : ics.dataArray(ics.data(), kind)) {
            JsonObject entry = e.getAsJsonObject();
            n++;
            if (!guestId.equals(s(entry, "guest"))) {
                continue;
            }
            ZonedDateTime due = entry.has("dueAt")
                    ? java.time.Instant.ofEpochMilli(entry.get("dueAt").getAsLong()).atZone(ics.hotelNow().getZone())
                    : ics.hotelNow().minusDays(entry.get("daysAgo").getAsLong()).withHour(9).withMinute(0);
            JsonObject out = new JsonObject();
            out.addProperty("SchedulerID", "S-" + n);
            out.addProperty("GuestID", guestId);
            out.addProperty("OrderID", entry.has("OrderID") ? s(entry, "OrderID") : String.valueOf(n));
            if (!money) {
                out.addProperty("Status", s(entry, "Status"));
            }
            out.addProperty("Type", s(entry, "Type"));
            out.addProperty("Description", s(entry, "Description"));
            out.addProperty("DueDate", IcsServer.fmt(due, "MM.dd.yy"));
            out.addProperty("DueTime", IcsServer.fmt(due, "h:mm a"));
            if (money) {
                for (String key : new String[] {"ServiceFee", "Tax", "Gratuity", "Price"}) {
                    out.addProperty(key, s(entry, key));
                }
            }
            result.add(out);
        }
        return result;
    }

    // ---------------------------------------------------------------- daily events, floor plans, flights

    private static void eventsAndFlights(final IcsServer ics) {
        ics.json("WSDailyEvent.asmx/getCompaniesHavingEvents", in -> {
            JsonArray result = new JsonArray();
            JsonObject all = new JsonObject();
            all.addProperty("MenuId", "");
            all.addProperty("MenuName", "All events");
            all.addProperty("MenuImage", "{media}images/co-all.png");
            all.addProperty("IsAllEvent", 1);
            result.add(all);
            for (JsonElement e : ics.dataArray(ics.data(), "companies")) {
                result.add(e);
            }
            return result;
        });
        ics.json("WSDailyEvent.asmx/getCompanyEventsByDate", in -> {
            ZonedDateTime day = ics.clientTime(s(in, "date")).truncatedTo(ChronoUnit.DAYS);
            ZonedDateTime today = ics.hotelNow().truncatedTo(ChronoUnit.DAYS);
            JsonArray result = new JsonArray();
            for (JsonElement e : ics.dataArray(ics.data(), "events")) {
                JsonObject event = e.getAsJsonObject();
                ZonedDateTime date = today.plusDays(event.get("day").getAsLong());
                if (!date.equals(day) || !s(in, "companyId").isEmpty() && !s(in, "companyId").equals(s(event, "company"))) {
                    continue;
                }
                JsonObject company = ics.find(ics.dataArray(ics.data(), "companies"), "MenuId", s(event, "company"));
                JsonObject out = new JsonObject();
                out.addProperty("Title", s(event, "Title"));
                out.addProperty("SubTitle", s(event, "SubTitle"));
                out.addProperty("Company", s(company, "MenuName"));
                out.addProperty("CompanyImage", s(company, "MenuImage"));
                out.addProperty("EventFunction", s(event, "EventFunction"));
                out.addProperty("EventLocation", s(event, "EventLocation"));
                out.addProperty("EventDate", IcsServer.fmt(date, "M/d/yyyy"));
                clock(out, "Start", s(event, "start"));
                clock(out, "End", s(event, "end"));
                result.add(out);
            }
            return result;
        });
        ics.json("WSDailyEvent.asmx/getFloorPlanInfos", in -> ics.dataArray(ics.data(), "floorPlans"));
        ics.json("WSTransportationService.asmx/getUserAirlineInfo", in -> typed(ics.dataObject("airlineInfo"), "AirlineInfo"));
        ics.json("WSTransportationService.asmx/getAirportList", in -> {
            JsonObject list = typed(ics.dataObject("airports"), "AirportList");
            JsonArray airports = new JsonArray();
            for (JsonElement e : ics.dataArray(list, "list")) {
                airports.add(typed(e.getAsJsonObject(), "AirportInfo"));
            }
            list.add("list", airports);
            return list;
        });
        ics.json("WSSystemFunction.asmx/getAirlineInfo", in -> {
            ZonedDateTime min = ics.clientTime(s(in, "DateTimeMin"));
            ZonedDateTime max = ics.clientTime(s(in, "DateTimeMax"));
            boolean departures = s(in, "type").equals("1");
            JsonArray result = new JsonArray();
            for (JsonElement e : ics.dataArray(ics.data(), "flights")) {
                JsonObject flight = e.getAsJsonObject();
                long minutes = flight.get("minutesFromNow").getAsLong();
                ZonedDateTime at = ics.hotelNow().plusMinutes(minutes);
                // the app asks for today's time ranges only: past midnight, the flight is as long before now
                if (!at.toLocalDate().equals(ics.hotelNow().toLocalDate())) {
                    at = ics.hotelNow().minusMinutes(minutes);
                }
                at = at.truncatedTo(ChronoUnit.MINUTES);
                if (!s(in, "airportCode").equalsIgnoreCase(s(flight, "airport")) || flight.get("departure").getAsBoolean() != departures
                        || at.isBefore(min) || at.isAfter(max)) {
                    continue;
                }
                result.add(flight(ics, flight, at, departures));
            }
            return result;
        });
    }

    private static void clock(JsonObject out, String prefix, String hhmm) {
        String[] parts = hhmm.split(":");
        int hour = Integer.parseInt(parts[0]);
        out.addProperty(prefix + "Hour", String.valueOf(hour % 12 == 0 ? 12 : hour % 12));
        out.addProperty(prefix + "Minute", parts[1]);
        out.addProperty(prefix + "AMPM", hour < 12 ? "AM" : "PM");
    }

    private static JsonObject flight(IcsServer ics, JsonObject flight, ZonedDateTime at, boolean departure) {
        long duration = flight.get("durationMinutes").getAsLong();
        ZonedDateTime dep = departure ? at : at.minusMinutes(duration);
        ZonedDateTime arr = departure ? at.plusMinutes(duration) : at;
        String offset = IcsServer.fmt(at, "xxx");
        String f = "M/d/yyyy h:mm:ss a";
        JsonObject home = ics.find(ics.dataArray(ics.dataObject("airports"), "list"), "AirportCode", s(flight, "airport"));
        JsonObject here = new JsonObject();
        for (String key : new String[] {"AirportCode", "FAACode", "IATACode", "ICAOCode"}) {
            here.addProperty(key, s(flight, "airport"));
        }
        here.addProperty("Name", s(home, "Name"));
        JsonObject hotel = ics.dataObject("hotel");
        here.addProperty("City", s(hotel, "HotelCity"));
        here.addProperty("State", s(hotel, "HotelState"));
        here.addProperty("Country", "US");
        JsonObject out = new JsonObject();
        out.addProperty("DepartureAirportTimeZoneOffset", offset);
        out.addProperty("ArrivalAirportTimeZoneOffset", offset);
        out.addProperty("ArrivalDate", IcsServer.fmt(arr, f));
        out.addProperty("ArrivalTerminal", s(flight, "ArrivalTerminal"));
        out.addProperty("CreatorCode", "O");
        out.addProperty("DepartureDate", IcsServer.fmt(dep, f));
        out.addProperty("DepartureTerminal", s(flight, "DepartureTerminal"));
        // an estimate so many minutes after the published time ("estimateMinutes"), or none at all (null: the zero date)
        JsonElement late = flight.get("estimateMinutes");
        long shift = late == null || late.isJsonNull() ? 0 : late.getAsLong();
        boolean none = late != null && late.isJsonNull();
        out.addProperty("EstimatedRunwayArrivalDate", none ? "1/1/0001 12:00:00 AM" : IcsServer.fmt(arr.plusMinutes(shift), f));
        out.addProperty("EstimatedRunwayDepartureDate", none ? "1/1/0001 12:00:00 AM" : IcsServer.fmt(dep.plusMinutes(shift), f));
        out.addProperty("FlightHistoryId", s(flight, "FlightNumber") + IcsServer.fmt(dep, "yyyyMMdd"));
        out.addProperty("FlightNumber", s(flight, "FlightNumber"));
        out.addProperty("PublishedArrivalDate", IcsServer.fmt(arr, f));
        out.addProperty("PublishedDepartureDate", IcsServer.fmt(dep, f));
        out.addProperty("ScheduledAirTime", String.valueOf(duration));
        out.addProperty("ScheduledAircraftType", s(flight, "ScheduledAircraftType"));
        out.addProperty("ScheduledBlockTime", String.valueOf(duration + 15));
        out.addProperty("ScheduledGateArrivalDate", IcsServer.fmt(arr, f));
        out.addProperty("ScheduledGateDepartureDate", IcsServer.fmt(dep, f));
        out.addProperty("ScheduledRunwayArrivalDate", IcsServer.fmt(arr, f));
        out.addProperty("ScheduledRunwayDepartureDate", IcsServer.fmt(dep, f));
        out.addProperty("Status", s(flight, "Status"));
        out.addProperty("StatusCode", s(flight, "StatusCode"));
        out.add("airlineinfo", flight.getAsJsonObject("airline"));
        out.add("origininfo", departure ? here : flight.getAsJsonObject("other"));
        out.add("destinationinfo", departure ? flight.getAsJsonObject("other") : here);
        return out;
    }

    // ---------------------------------------------------------------- comment card, post card

    private static void cards(final IcsServer ics) {
        ics.json("WSMyAccount.asmx/getCommentCards", in -> ics.dataObject("commentCard"));
        ics.xml("WSMyAccount.asmx/SaveCommentCardRecorder", in -> {
            JsonElement items = in.has("CommentCardRecorderItems") && in.get("CommentCardRecorderItems").isJsonObject()
                    ? in.getAsJsonObject("CommentCardRecorderItems").get("item") : null;
            JsonArray questions = ics.dataArray(ics.dataObject("commentCard"), "CommentCardInfoList");
            JsonArray answers = items == null ? new JsonArray() : items.isJsonArray() ? items.getAsJsonArray() : new JsonArray();
            if (items != null && !items.isJsonArray()) {
                answers.add(items);
            }
            for (JsonElement answer : answers) {
                if (ics.find(questions, "QuestionId", s(answer.getAsJsonObject(), "CommentItemId")) == null) {
                    return false;
                }
            }
            ics.keep(IcsServer.COMMENT_CARDS, in);
            return true;
        });
        ics.json("WSGuestService.asmx/GetPostCard", in -> {
            JsonElement cards = ics.dataObject("postCards").get(s(in, "postCardId"));
            JsonObject result = new JsonObject();
            result.add("Cards", cards == null ? new JsonArray() : cards);
            return result;
        });
        ics.json("WSGuestService.asmx/SendPostcard", in -> {
            boolean valid = s(in, "toEmail").contains("@") && s(in, "fromEmail").contains("@");
            if (valid) {
                ics.keep(IcsServer.POST_CARDS, in);
            }
            JsonObject result = new JsonObject();
            result.addProperty("Success", valid);
            return result;
        });
    }

    // ---------------------------------------------------------------- mobile key (URLs handed out by the data)

    static void mobileKey(IcsServer ics, HttpExchange exchange, String path, JsonObject in) throws IOException {
        JsonObject result = new JsonObject();
        synchronized (ics) {
            JsonObject data = ics.dataObject("mobileKey");
            JsonArray registrations = ics.dataArray(data, "registrations");
            data.add("registrations", registrations);
            if (path.equals("/MobileKey/info")) {
                ics.reply(exchange, 200, wrap(data.getAsJsonObject("info")), null);
            } else if (path.equals("/MobileKey/invitations/confirm")) {
                JsonObject invitation = ics.find(ics.dataArray(data, "invitations"), "code", s(in, "code"));
                if (invitation == null) {
                    ics.reply(exchange, 404, wrap(result), null);
                    return;
                }
                result.addProperty("id", "inv-" + s(invitation, "code"));
                result.addProperty("projectId", s(invitation, "projectId"));
                result.addProperty("code", s(invitation, "code"));
                result.addProperty("allowedAction", "registrationRequest");
                result.addProperty("registerDeviceUrl", "{base}MobileKey/devices");
                result.addProperty("submitRequestUrl", "{base}MobileKey/requests");
                result.add("clientConfig", data.get("clientConfig"));
                ics.reply(exchange, 200, wrap(result), null);
            } else if (path.equals("/MobileKey/devices")) {
                String id = "dev-" + UUID.randomUUID().toString().substring(0, 8);
                JsonObject device = in.deepCopy();
                device.addProperty("kind", "device");
                device.addProperty("id", id);
                ics.keep(IcsServer.MOBILE_KEY, device);
                result.addProperty("id", id);
                result.addProperty("vendorConfirmationToken", UUID.randomUUID().toString());
                ics.reply(exchange, 201, wrap(result), IcsServer.header("Location", "{base}MobileKey/devices/" + id));
            } else if (path.startsWith("/MobileKey/devices/")) {
                JsonObject update = in.deepCopy();
                update.addProperty("kind", "pushUpdate");
                update.addProperty("id", path.substring("/MobileKey/devices/".length()));
                ics.keep(IcsServer.MOBILE_KEY, update);
                ics.reply(exchange, 200, wrap(result), null);
            } else if (path.equals("/MobileKey/requests")) {
                String id = "req-" + UUID.randomUUID().toString().substring(0, 8);
                JsonObject request = in.deepCopy();
                request.addProperty("kind", "request");
                request.addProperty("id", id);
                request.addProperty("status", requestStatus(ics, in));
                request.addProperty("createdAt", IcsServer.fmt(ics.hotelNow(), "yyyy-MM-dd'T'HH:mm:ssxxx"));
                registrations.add(request);
                ics.keep(IcsServer.MOBILE_KEY, request);
                ics.reply(exchange, 201, wrap(result), IcsServer.header("Location", "{base}MobileKey/requests/" + id));
            } else if (path.startsWith("/MobileKey/requests/")) {
                JsonObject request = ics.find(registrations, "id", path.substring("/MobileKey/requests/".length()));
                if (request == null) {
                    ics.reply(exchange, 404, wrap(result), null);
                    return;
                }
                result.addProperty("id", s(request, "id"));
                request.addProperty("status", requestStatus(ics, request));
                result.addProperty("status", s(request, "status"));
                result.addProperty("createdAt", s(request, "createdAt"));
                ics.reply(exchange, 200, wrap(result), null);
            } else {
                ics.reply(exchange, 404, wrap(result), null);
            }
        }
    }

    // a request whose confirmation code is an in-house guest's reservation is verified; one for a reservation
    // still to arrive (mobileKey.reservations) waits ("submitted") until its arrival day; any other is rejected
    private static String requestStatus(IcsServer ics, JsonObject request) {
        String code = s(request, "confirmationCode");
        JsonArray reservations = new JsonArray();
        reservations.addAll(ics.dataArray(ics.data(), "guests"));
        reservations.addAll(ics.dataArray(ics.dataObject("mobileKey"), "reservations"));
        for (JsonElement e : reservations) {
            JsonObject reservation = e.getAsJsonObject();
            if (!code.isEmpty() && (code.equalsIgnoreCase(s(reservation, "ReservationID")) || code.equalsIgnoreCase(s(reservation, "GNR")))) {
                return reservation.has("arrivalDay") && reservation.get("arrivalDay").getAsLong() > 0 ? "submitted" : "verified";
            }
        }
        return "rejected";
    }

    private static JsonObject wrap(JsonElement payload) {
        JsonObject result = new JsonObject();
        result.add("d", payload);
        return result;
    }
}
