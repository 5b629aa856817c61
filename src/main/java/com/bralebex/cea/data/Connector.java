/*
 * Wraps every call the app makes to its backend service: each public method builds a JSON body,
 * hands it to connect with a relative path, and turns the decoded reply into model objects or
 * stored settings before calling the caller's callback. connect decides the thread: a call made on
 * the main looper gets its own worker thread, and any other call runs doConnect on the current
 * thread. doConnect signs the request, sends it, maps the outcome to a status and message, and
 * posts the result back to the calling thread's looper. Several callbacks replace whole local
 * tables through Database, and the session calls keep Configuration's user and device up to date.
 * getWeatherForecast is separate: an unsigned GET to the weather endpoint, answered on the main
 * looper.
 */
package com.bralebex.cea.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.bralebex.cea.utils.Utils;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds a context and a timeout that carry over between calls, so a timeout change
 * made by one call also applies to every later request on that instance.
 */
public class Connector {
    // The system property cea.server points the app at another server (the stand-in in stubs/).
    public static final String URL = System.getProperty("cea.server", "https://app.example/");
    /**
     * Sent unchanged as the api-key header on every signed request that doConnect makes.
     */
    public static final String API_KEY = "YOUR_API_KEY";
    /**
     * Used only in doConnect, as the HMAC-SHA256 key that signs the request timestamp.
     */
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * Results keep this value only when the HTTP code is 200 and the body's "status" field reads
     * "ok" or cannot be read.
     */
    public static final int STATUS_OK = 200;
    /**
     * doConnect and getWeatherForecast set this value for any exception they catch. That covers
     * failed connections and timeouts, but also malformed URLs, gzip errors and, in the weather
     * call, a 200 reply that will not parse.
     */
    public static final int STATUS_NO_INTERNET = -5000;
    /**
     * Replaces 200 when the server answers HTTP 200 but the JSON "status" field is anything other
     * than "ok". For example, a body of {"status":"fail","error":"x"} gives status 699 and message
     * "x".
     */
    public static final int STATUS_APP_ERROR = 699;
    /**
     * doConnect builds a query string only for GET. Every public method in this class passes POST,
     * and getWeatherForecast uses GET directly.
     */
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_DELETE = "DELETE";
    /**
     * Default connect and read timeout in milliseconds (30 seconds), applied to both HTTP
     * connections in this class.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Used to build Configuration and Database on each call, and to read the app version in init.
     */
    private Context context;
    /**
     * Rewritten by every connect call, so it only reflects the latest call. It is read only for
     * logging and for the thread choice within that same call.
     */
    private boolean isMainThread;
    /**
     * Starts at TIMEOUT. init lowers it to 10000 and nothing raises it again, so every later
     * request on the instance uses 10 seconds.
     */
    private int timeout;

    /**
     * Stores the context and starts the timeout at TIMEOUT. No network or storage work happens
     * until a call method runs.
     */
    public Connector(Context context) {
        this.context = context;
        this.timeout = TIMEOUT;
    }

    /**
     * Starts a session by sending device identity and app version. From the reply it stores the
     * user, device, payment text and logo URL in Configuration, then reports only status and
     * message to the caller.
     */
    public void init(final ResponseNoDataInterface responseInterface) {
        try {
            // Created before the request because the same instance supplies the device id now and
            // stores the reply values in the callback.
            final Configuration configuration = new Configuration(context);
            final JSONObject jo = new JSONObject();
            jo.put("uid", configuration.getDeviceId());
            jo.put("so", Build.FINGERPRINT);
            jo.put("device", Build.MODEL);
            // The name sent here is a fixed placeholder, not a user value.
            jo.put("nombre", "xxx");
            jo.put("tipoapp", 2);
            jo.put("version", Utils.getApplicationVersion(context));
            // Lowers the timeout for this request and, since the field is never reset, for all
            // later requests on this instance too.
            this.timeout = 10000;
            connect("wsv2/sesion/init/", METHOD_POST, 0, jo, (status, message, response) -> {
                if (status == STATUS_OK) {
                    try {
                        // Fails into the catch below if "data" or "usuario" is missing, and then
                        // nothing after this line is stored.
                        User user = new Gson().fromJson(response.getJSONObject("data").getJSONObject("usuario").toString(), User.class);
                        // A user id of 0 or less is treated as no signed-in user, so the stored
                        // user is cleared. For example, id 0 leads to setUser(null).
                        if (user.getId() > 0) configuration.setUser(user);
                        else configuration.setUser(null);
                        // The steps run in order and stop at the first missing key. If "config"
                        // lacks "logo_cea", the user, device and payment message are already
                        // stored but the logo is not.
                        configuration.setDevice(new Gson().fromJson(response.getJSONObject("data").getJSONObject("dispositivo").toString(), Device.class));
                        configuration.setPaymentMessage(response.getJSONObject("data").getJSONObject("config").getString("texto_pago"));
                        configuration.setLogo(response.getJSONObject("data").getJSONObject("config").getString("logo_cea"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Called for every outcome, including failures, so the caller always hears back
                // even when nothing was stored.
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the whole user object, serialized by Gson, as the body. On success it stores a new
     * Device that is not yet validated and carries the current time.
     */
    public void register(final User user, final ResponseNoDataInterface responseInterface) {
        try {
            connect("wsv2/sesion/registro/", METHOD_POST, 0, new JSONObject(new Gson().toJson(user)), (status, message, response) -> {
                if (status == STATUS_OK) {
                    try {
                        Device device = new Device();
                        // Marks the verification code as still pending; checkCode switches this
                        // flag to true after the server accepts a code.
                        device.setCodigo_valido(false);
                        // Epoch seconds, found by dividing milliseconds by 1000. For example,
                        // 1700000000123 ms becomes 1700000000.
                        device.setSegundos(Calendar.getInstance().getTimeInMillis() / 1000);
                        new Configuration(context).setDevice(device);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server to start a session by phone number. On success it resets the stored device
     * to not validated with the current time in seconds, the same way register and resendCode do.
     */
    public void login(String phone, final ResponseNoDataInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("telefono", phone);
            connect("wsv2/sesion/initSessionSms/", METHOD_POST, 0, jo, (status, message, response) -> {
                if (status == STATUS_OK) {
                    try {
                        Device device = new Device();
                        device.setCodigo_valido(false);
                        device.setSegundos(Calendar.getInstance().getTimeInMillis() / 1000);
                        new Configuration(context).setDevice(device);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends an empty object; doConnect still adds the "locale" key before signing. On success it
     * restarts the pending-code state with a fresh timestamp.
     */
    public void resendCode(final ResponseNoDataInterface responseInterface) {
        try {
            connect("wsv2/sesion/enviaCodigo/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                if (status == STATUS_OK) {
                    try {
                        Device device = new Device();
                        device.setCodigo_valido(false);
                        device.setSegundos(Calendar.getInstance().getTimeInMillis() / 1000);
                        new Configuration(context).setDevice(device);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the entered code. On success it sets the validated flag on the device already stored
     * in Configuration and saves the device again.
     */
    public void checkCode(String code, final ResponseNoDataInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("codigo", code);
            connect("wsv2/sesion/validaCodigo/", METHOD_POST, 0, jo, (status, message, response) -> {
                if (status == STATUS_OK) {
                    try {
                        Configuration configuration = new Configuration(context);
                        // Reads the device stored by register, login or resendCode. If this or the
                        // next line throws, the exception is caught and the callback below still
                        // fires with the server's status.
                        Device device = configuration.getDevice();
                        device.setCodigo_valido(true);
                        configuration.setDevice(device);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the session on the server, then clears local state whatever the status, so a failed
     * request still logs the user out on the device.
     */
    public void logout(final ResponseNoDataInterface responseInterface) {
        try {
            connect("wsv2/sesion/endSession/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                // Clears the device, the user and all read-news records. The writable database is
                // released right after the removal.
                try {
                    Configuration configuration = new Configuration(context);
                    configuration.setDevice(null);
                    configuration.setUser(null);
                    NewsRead.removeAll(Database.getInstance(context).getWritableDatabase());
                    Database.getInstance(context).releaseWritableDatabase();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the Gson form of the user and passes only status and message on; nothing is stored
     * locally.
     */
    public void editUser(final User user, final ResponseNoDataInterface responseInterface) {
        try {
            connect("wsv2/usuarios/actualiza/", METHOD_POST, 0, new JSONObject(new Gson().toJson(user)), (status, message, response) -> responseInterface.onResponse(status, message));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the email under the key "correo" and passes only status and message on; the reply body
     * is ignored.
     */
    public void getPassword(String email, final ResponseNoDataInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("correo", email);
            connect("wsv2/sesion/password/", METHOD_POST, 0, jo, (status, message, response) -> responseInterface.onResponse(status, message));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers the push token with the server; the reply body is ignored.
     */
    public void setPushToken(String token, final ResponseNoDataInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("token", token);
            connect("wsv2/sesion/tokenPush/", METHOD_POST, 0, jo, (status, message, response) -> responseInterface.onResponse(status, message));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the news list and replaces the local News table with it. The callback receives the
     * list, or null when the request or parsing fails.
     */
    public void getNews(final ResponseGetNewsInterface responseInterface) {
        try {
            connect("wsv2/comunicacion/noticias/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                ArrayList<News> news = null;
                // Taken for every status so that the single release below always has a matching
                // acquire.
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                if (status == STATUS_OK) {
                    try {
                        // If this parse throws, removeAll is never reached and the stored news
                        // stay. If a save throws later, the table holds only the rows saved so
                        // far, while the callback still gets the full parsed list.
                        news = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("noticias").toString(), News[].class)));
                        // Clears the whole table before saving, so the table ends up holding
                        // exactly the server's list rather than a merge.
                        News.removeAll(db);
                        for (News n : news) {
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                // Reached after success and after any caught Exception, and matches the acquire
                // above.
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, news);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses three lists from one reply and stores none of them. A parse failure can leave the
     * earlier lists filled and the later ones null; for example, a missing "noticias" array gives
     * notices set, news null and bulletins null.
     */
    public void getNewsByCategory(final ResponseGetNewsByCategoryInterface responseInterface) {
        try {
            connect("wsv2/comunicacion/noticiasCategoria/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                ArrayList<News> notices = null;
                ArrayList<News> news = null;
                ArrayList<News> bulletins = null;
                if (status == STATUS_OK) {
                    try {
                        notices = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("avisos").toString(), News[].class)));
                        news = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("noticias").toString(), News[].class)));
                        bulletins = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("boletines").toString(), News[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, notices, news, bulletins);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same replace-all pattern as getNews, using the "directorio" array and the Center table.
     */
    public void getCenters(final ResponseGetCentersInterface responseInterface) {
        try {
            connect("wsv2/comunicacion/directorio/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                ArrayList<Center> centers = null;
                if (status == STATUS_OK) {
                    try {
                        centers = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("directorio").toString(), Center[].class)));
                        Center.removeAll(db);
                        for (Center n : centers) {
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, centers);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the local TicketType table with the "tipos" array, following the acquire, replace
     * and release pattern of getNews.
     */
    public void getTicketTypes(final ResponseGetTicketTypesInterface responseInterface) {
        try {
            connect("wsv2/tickets/tipos/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                ArrayList<TicketType> types = null;
                if (status == STATUS_OK) {
                    try {
                        types = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("tipos").toString(), TicketType[].class)));
                        TicketType.removeAll(db);
                        for (TicketType n : types) {
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, types);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the local Ticket table with the server's "tickets" array and hands the parsed list
     * to the callback.
     */
    public void getTickets(final ResponseGetTicketsInterface responseInterface) {
        try {
            connect("wsv2/tickets/listado/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                ArrayList<Ticket> tickets = null;
                if (status == STATUS_OK) {
                    try {
                        tickets = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("tickets").toString(), Ticket[].class)));
                        Ticket.removeAll(db);
                        for (Ticket n : tickets) {
                            // Writes each ticket's JSON to the log at warning level before saving
                            // it.
                            Log.w(getClass().toString(), new Gson().toJson(n));
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, tickets);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Submits a new ticket with its type, coordinates, optional place and filled-in requirements,
     * and reports only status and message.
     */
    public void setTicket(int type, double latitude, double longitude, Place place, ArrayList<TicketTypeRequirement> requirements, final ResponseNoDataInterface responseInterface) {
        try {
            JSONObject jo = new JSONObject();
            // An id of 0 is sent with every submission from this method.
            jo.put("id", 0);
            jo.put("tipo", type);
            jo.put("latitud", latitude);
            jo.put("longitud", longitude);
            // When place is null the "lugar" key is left out entirely, rather than sent as null.
            if (place != null) {
                jo.put("lugar", new JSONObject(new Gson().toJson(place)));
            }
            // Gson turns the list into a JSON array string, which is parsed again into a JSONArray
            // so it nests as an array and not as a quoted string.
            jo.put("requisitos", new JSONArray(new Gson().toJson(requirements)));
            connect("wsv2/tickets/guarda/", METHOD_POST, 0, jo, (status, message, response) -> responseInterface.onResponse(status, message));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the given location and returns the "fugas" array as NearTicket objects without storing
     * them. The list is null on failure.
     */
    public void getNearTickets(Location location, final ResponseGetNearTicketsInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("latitud", location.getLatitude());
            jo.put("longitud", location.getLongitude());
            connect("wsv2/otros/fugas/", METHOD_POST, 0, jo, (status, message, response) -> {
                ArrayList<NearTicket> tickets = null;
                if (status == STATUS_OK) {
                    try {
                        tickets = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("fugas").toString(), NearTicket[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, tickets);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the local Contract table with the server's "contratos" array, using the same
     * release rules as getNews.
     */
    public void getContracts(final ResponseGetContractsInterface responseInterface) {
        try {
            connect("wsv2/contratos/contratos/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                ArrayList<Contract> contracts = null;
                if (status == STATUS_OK) {
                    try {
                        contracts = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("contratos").toString(), Contract[].class)));
                        Contract.removeAll(db);
                        for (Contract n : contracts) {
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, contracts);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for a contract's outstanding balance, sending its number and "palabra" value.
     */
    public void getContractBalance(Contract contract, final ResponseGetContractBalanceInterface responseInterface) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("contrato", contract.getContrato());
            jo.put("palabra", contract.getPalabra());
            connect("wsv2/contratos/deuda/", METHOD_POST, 0, jo, (status, message, response) -> {
                // Stays 0 when the request fails or "informacion.total_deuda" is missing, so
                // callers must check the status to tell an error apart from a zero balance.
                double balance = 0;
                if (status == STATUS_OK) {
                    try {
                        balance = response.getJSONObject("informacion").getDouble("total_deuda");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, balance);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the contract on the server and, only if that succeeds, deletes the local row. The
     * database is acquired for every status and released once.
     */
    public void removeContract(Contract contract, final ResponseNoDataInterface responseInterface) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("contrato", contract.getContrato());
            connect("wsv2/contratos/elimina/", METHOD_POST, 0, jo, (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                if (status == STATUS_OK) {
                    try {
                        contract.remove(db);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches a contract's receipts, replaces only that contract's stored receipts, and returns
     * the list.
     */
    public void getReceipts(Contract contract, final ResponseGetReceiptsInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("contrato", contract.getContrato());
            connect("wsv2/contratos/recibos/", METHOD_POST, 0, jo, (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                ArrayList<Receipt> receipts = null;
                if (status == STATUS_OK) {
                    try {
                        receipts = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("recibos").toString(), Receipt[].class)));
                        // Removes only the rows tied to this contract, so receipts of other
                        // contracts stay.
                        Receipt.remove(db, contract);
                        for (Receipt n : receipts) {
                            // Each receipt is tagged with the contract number before saving, so
                            // the contract-scoped removal above finds them next time.
                            n.setContrato(contract.getContrato());
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, receipts);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the status and message reach the caller; the reply body is not read.
     */
    public void getPayments(Contract contract, final ResponseNoDataInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("contrato", contract.getContrato());
            connect("wsv2/contratos/pagos/", METHOD_POST, 0, jo, (status, message, response) -> {
                Database.getInstance(context).getWritableDatabase();
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a payment link for the given amount. The callback gets "informacion.link", or null
     * when the request fails or the link is missing.
     */
    public void payContract(Contract contract, double total, final ResponsePayContractInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("contrato", contract.getContrato());
            jo.put("nombre", contract.getNombre());
            jo.put("total", total);
            connect("wsv2/contratos/pagar/", METHOD_POST, 0, jo, (status, message, response) -> {
                String data = null;
                if (status == STATUS_OK) {
                    try {
                        data = response.getJSONObject("informacion").getString("link");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, data);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same body and reply handling as payContract, sent to the "codi" endpoint.
     */
    public void payContractWithCodi(Contract contract, double total, final ResponsePayContractInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("contrato", contract.getContrato());
            jo.put("nombre", contract.getNombre());
            jo.put("total", total);
            connect("wsv2/contratos/codi/", METHOD_POST, 0, jo, (status, message, response) -> {
                String data = null;
                if (status == STATUS_OK) {
                    try {
                        data = response.getJSONObject("informacion").getString("link");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, data);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the local ProcedureType table with the reply's "tipos" array, using the acquire,
     * replace and release pattern of getNews.
     */
    public void getProcedureTypes(final ResponseGetProceduresInterface responseInterface) {
        try {
            connect("wsv2/tramites/tipos/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                ArrayList<ProcedureType> procedures = null;
                if (status == STATUS_OK) {
                    try {
                        procedures = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("tipos").toString(), ProcedureType[].class)));
                        ProcedureType.removeAll(db);
                        for (ProcedureType n : procedures) {
                            n.save(db);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable t) {
                        Database.getInstance(context).releaseWritableDatabase();
                        throw t;
                    }
                }
                Database.getInstance(context).releaseWritableDatabase();
                responseInterface.onResponse(status, message, procedures);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the administrations and tariff types for the cost calculator without storing them. If
     * the second parse fails, administrations is returned and types stays null.
     */
    public void getCalculatorCatalogs(final ResponseGetCalculatorCatalogsInterface responseInterface) {
        try {
            connect("wsv2/tarifario/catalogos/", METHOD_POST, 0, new JSONObject(), (status, message, response) -> {
                ArrayList<Administration> administrations = null;
                ArrayList<TariffType> types = null;
                if (status == STATUS_OK) {
                    try {
                        administrations = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("administraciones").toString(), Administration[].class)));
                        types = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.getJSONArray("tipos").toString(), TariffType[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, administrations, types);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the administration id, tariff type id and meters, and returns the parsed "informacion"
     * object, or null on failure.
     */
    public void getEstimatedCost(Administration administration, TariffType tariffType, double meters, final ResponseGetEstimatedCostInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("administracion", administration.getId());
            jo.put("tipo", tariffType.getId());
            jo.put("metros", meters);
            connect("wsv2/tarifario/calcula/", METHOD_POST, 0, jo, (status, message, response) -> {
                EstimatedCost estimatedCost = null;
                if (status == STATUS_OK) {
                    try {
                        estimatedCost = new Gson().fromJson(response.getJSONObject("informacion").toString(), EstimatedCost.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, estimatedCost);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes a coordinate through the server and builds a Place from the first result.
     * The input coordinates are kept on the Place rather than any returned ones.
     */
    public void getPlace(final double latitude, final double longitude, final ResponseGetPlaceInterface responseInterface) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("latitud", latitude);
            jo.put("longitud", longitude);
            connect("wsv2/otros/geocode/", METHOD_POST, 0, jo, (status, message, response) -> {
                Place place = null;
                if (status == STATUS_OK) {
                    try {
                        JSONObject os = response.getJSONObject("google_options");
                        // A Place is built only when the nested status is "ok" and there is at
                        // least one result. Otherwise the callback gets a null place with status
                        // 200.
                        if (os.getString("status").equals("ok") && !os.getJSONObject("options").isNull("results") && os.getJSONObject("options").getJSONArray("results").length() > 0) {
                            // Only the first result is used; any other results are ignored.
                            JSONObject jo1 = os.getJSONObject("options").getJSONArray("results").getJSONObject(0);
                            place = new Place();
                            place.setLatitude(latitude);
                            place.setLongitude(longitude);
                            place.setFormattedAddress(jo1.getString("formatted_address"));
                            if (!jo1.isNull("address_components") && jo1.getJSONArray("address_components").length() > 0) {
                                JSONArray ja = jo1.getJSONArray("address_components");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject j1 = ja.getJSONObject(i);
                                    JSONArray j2 = j1.getJSONArray("types");
                                    // A component can list several types, and a later component
                                    // with a matching type overwrites an earlier one. For example,
                                    // if "locality" comes before "administrative_area_level_2" in
                                    // the array, the city ends up with the second value.
                                    for (int j = 0; j < j2.length(); j++) {
                                        String type = j2.getString(j);
                                        if (type.equals("street_number")) {
                                            place.setNumber(j1.getString("long_name"));
                                        } else if (type.equals("route")) {
                                            place.setStreet(j1.getString("long_name"));
                                        } else if (type.equals("sublocality")) {
                                            place.setNeighborhood(j1.getString("long_name"));
                                        } else if (type.equals("locality") || type.equals("administrative_area_level_2")) {
                                            place.setCity(j1.getString("long_name"));
                                        } else if (type.equals("administrative_area_level_1")) {
                                            place.setState(j1.getString("long_name"));
                                        } else if (type.equals("country")) {
                                            place.setCountry(j1.getString("long_name"));
                                        } else if (type.equals("postal_code")) {
                                            place.setZipCode(j1.getString("long_name"));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, message, place);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the forecast on its own thread with a plain GET and none of the signing headers. The
     * result is always posted to the main looper, whatever thread made the call.
     */
    public void getWeatherForecast(final ResponseGetWeatherDaysInterface responseInterface) {
        new Thread() {
            public void run() {
                int status = STATUS_OK;
                String message = "";
                // Reads the same system property as URL but uses a different default, and passes
                // the device language code as the lang parameter.
                String url = System.getProperty("cea.server", "https://weather.example/") + "weatherforecast/?lang=" + Locale.getDefault().getLanguage();
                ArrayList<WeatherDay> days = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    // Uses the instance timeout, which is 10 seconds after init has run and 30
                    // seconds before.
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestMethod(METHOD_GET);
                    conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Accept", "application/json");
                    // Any code other than 200 skips parsing, so days stays null and the message
                    // holds the raw error body if there is one.
                    status = conn.getResponseCode();
                    if (status == STATUS_OK) {
                        // The body is unzipped only when the Content-Encoding header mentions
                        // gzip. Any other encoding is read as plain text.
                        boolean gZipped = conn.getHeaderField("Content-Encoding") != null && conn.getHeaderField("Content-Encoding").toLowerCase().contains("gzip");
                        InputStream is;
                        if (gZipped) {
                            is = new GZIPInputStream(conn.getInputStream());
                        } else {
                            is = conn.getInputStream();
                        }
                        StringWriter writer = new StringWriter();
                        IOUtils.copy(is, writer, "UTF-8");
                        is.close();
                        String responseText = writer.toString();
                        Log.w(getClass().toString(), "url: " + url + " status: " + status + " response: " + responseText);
                        JSONObject json = new JSONObject(responseText);
                        // A 200 reply that is not valid JSON or has no "Days" array throws into
                        // the catch below, which reports it as STATUS_NO_INTERNET.
                        days = new ArrayList<>(Arrays.asList(new Gson().fromJson(json.getJSONArray("Days").toString(), WeatherDay[].class)));
                    } else {
                        boolean gZipped = conn.getHeaderField("Content-Encoding") != null && conn.getHeaderField("Content-Encoding").toLowerCase().contains("gzip");
                        InputStream is;
                        if (gZipped) {
                            is = new GZIPInputStream(conn.getErrorStream());
                        } else {
                            is = conn.getErrorStream();
                        }
                        // getErrorStream can return null when the server sent no body, and then
                        // only the status is logged and the message stays empty.
                        if (is != null) {
                            StringWriter writer = new StringWriter();
                            IOUtils.copy(is, writer, "UTF-8");
                            is.close();
                            message = writer.toString();
                            Log.w(getClass().toString(), "url: " + url + " status: " + status + " message: " + message);
                        } else {
                            Log.w(getClass().toString(), "url: " + url + " status: " + status);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    status = STATUS_NO_INTERNET;
                    Log.w(getClass().toString(), "url: " + url + " status: " + status);
                    message = "Status: " + status + " - " + ex.getLocalizedMessage();
                }
                System.gc();
                final int finalStatus = status;
                final String finalMessage = message;
                final ArrayList<WeatherDay> finalDays = days;
                // Copies the results into final locals above so the lambda can capture them. The
                // callback's own exceptions are caught here, so they cannot escape into the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        responseInterface.onResponse(finalStatus, finalMessage, finalDays);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }.start();
    }

    /**
     * Picks the thread for the request. A call made on the main looper starts a new worker thread,
     * so the UI thread does no network or database work. Any other call runs doConnect inline and
     * blocks the caller until the reply arrives.
     */
    private void connect(final String url, final String method, final int id, final JSONObject jsonBody, final ConnectInterface connectInterface) {
        // Recomputed on each call, because the same instance may be used from different threads.
        isMainThread = Looper.myLooper() == Looper.getMainLooper();
        Log.w(getClass().toString(), "isMainThread: " + isMainThread);
        // Bound to the calling thread's looper, so every callback runs on the thread that made the
        // request; the calling thread needs a Looper for this.
        Handler handler = new Handler(Looper.myLooper());
        if (isMainThread) {
            Thread thread = new Thread() {
                public void run() {
                    doConnect(url, method, id, jsonBody, connectInterface, handler);
                }
            };
            thread.start();
        } else {
            // On a background looper thread this blocks until the reply arrives, and the callback
            // then runs later, when that looper handles the posted message.
            doConnect(url, method, id, jsonBody, connectInterface, handler);
        }
    }

    /**
     * Sends one signed request and turns every outcome into a status, a message and an optional
     * JSON body, then posts them to the handler. The status is 200 for success, 699 for a refusal
     * in the body, the HTTP code for HTTP errors, or -5000 for any exception.
     */
    private void doConnect(final String url, final String method, final int id, final JSONObject jsonBody, final ConnectInterface connectInterface, final Handler handler) {
        int status = STATUS_OK;
        String message = "";
        String u = "";
        JSONObject response = null;
        InputStream is;
        long time;
        try {
            // Adds the device language to the caller's body before it is serialized, so the locale
            // is covered by the digest and the signature.
            jsonBody.put("locale", Locale.getDefault().getLanguage());
            u = URL + url;
            // All calls in this class pass 0, so no id is ever appended to the path.
            if (id > 0) {
                u += "/" + id;
            }
            byte[] rawRequestData;
            if (jsonBody != null) {
                if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {
                    rawRequestData = jsonBody.toString().getBytes("UTF-8");
                } else if (method.equals(METHOD_GET)) {
                    rawRequestData = "".getBytes("UTF-8");
                    String getParams = "";
                    Iterator<String> it = jsonBody.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // The first parameter opens the query with "?", and every later one is
                        // joined with "&".
                        if (getParams.length() == 0) {
                            getParams += "?";
                        } else {
                            getParams += "&";
                        }
                        // An array value becomes repeated bracket keys. For example, key "ids"
                        // with {3,5} gives "ids[]=3&ids[]=5".
                        if (jsonBody.get(key).getClass().isArray()) {
                            int values[] = (int[]) jsonBody.get(key);
                            String separator = "";
                            for (int value : values) {
                                getParams += separator + key + "[]=" + URLEncoder.encode(value + "", "UTF-8");
                                separator = "&";
                            }
                        } else {
                            getParams += key + "=" + URLEncoder.encode(jsonBody.get(key).toString(), "UTF-8");
                        }
                    }
                    u += getParams;
                } else {
                    rawRequestData = "".getBytes("UTF-8");
                }
            } else {
                rawRequestData = "".getBytes("UTF-8");
            }
            // Read here so that the device id is current when the token-app header is set below.
            Configuration configuration = new Configuration(context);
            // Request signature: SHA-256 digest of the body and HMAC of the current timestamp
            time = Calendar.getInstance().getTime().getTime() / 1000;
            // Android Base64.DEFAULT wraps lines and ends with a newline, so trim removes it
            // before the value goes into a header.
            String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(rawRequestData), Base64.DEFAULT).trim();
            Mac sha2HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA256");
            sha2HMAC.init(secretKey);
            // The signed text is the decimal seconds string, for example "1700000000". The server
            // can only check the signature against the same value, which is why it is sent in the
            // time header.
            String signature = Base64.encodeToString(sha2HMAC.doFinal((time + "").getBytes("UTF-8")), Base64.DEFAULT).trim();
            HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            // doOutput must be on before the output stream can be written, so it is enabled only
            // for methods that carry a body.
            if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {
                conn.setDoOutput(true);
            }
            conn.setRequestMethod(METHOD_POST);
            // These five headers give the server the key, device id, time, body digest and
            // signature it needs to verify the request.
            conn.setRequestProperty("api-key", API_KEY);
            conn.setRequestProperty("token-app", configuration.getDeviceId());
            conn.setRequestProperty("x-rym-content-time", "" + time);
            conn.setRequestProperty("x-rym-content-digest", digest);
            conn.setRequestProperty("x-rym-content-signature", signature);
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            conn.setRequestProperty("Connection", "keep-alive");
            if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {
                // Writes the exact bytes that were digested, so the digest header matches what the
                // server receives.
                conn.getOutputStream().write(rawRequestData);
                conn.getOutputStream().close();
            }
            Log.w(getClass().toString(), "url: " + u);
            // Sends the request and blocks until the status line arrives or the timeout expires.
            status = conn.getResponseCode();
            if (status == STATUS_OK) {
                boolean gZipped = conn.getHeaderField("Content-Encoding") != null && conn.getHeaderField("Content-Encoding").toLowerCase().contains("gzip");
                if (gZipped) {
                    is = new GZIPInputStream(conn.getInputStream());
                } else {
                    is = conn.getInputStream();
                }
                StringWriter writer = new StringWriter();
                IOUtils.copy(is, writer, "UTF-8");
                is.close();
                String responseText = writer.toString();
                Log.w(getClass().toString(), "url: " + u + " response: " + responseText);
                try {
                    // A body that is not JSON leaves response null and the status at 200; a
                    // missing "status" key is also caught, but response is already set by then.
                    response = new JSONObject(responseText);
                    // A 200 whose body status is not "ok" becomes STATUS_APP_ERROR. The "error"
                    // text is copied whenever it is present, whatever the status.
                    if (!response.getString("status").equals("ok")) {
                        status = STATUS_APP_ERROR;
                    }
                    if (response.has("error")) {
                        message = response.getString("error");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else { // error
                // For HTTP errors the body comes from the error stream, unzipped by the same gzip
                // check as the success path.
                boolean gZipped = conn.getHeaderField("Content-Encoding") != null && conn.getHeaderField("Content-Encoding").toLowerCase().contains("gzip");
                if (gZipped) {
                    is = new GZIPInputStream(conn.getErrorStream());
                } else {
                    is = conn.getErrorStream();
                }
                if (is != null) {
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(is, writer, "UTF-8");
                    is.close();
                    message = writer.toString();
                    Log.w(getClass().toString(), "url: " + u + " status: " + status + " response: " + message);
                    try {
                        // Builds a message from the status and the JSON "error" field, for example
                        // "Status: 404 not found". If the body is not JSON or has no "error", the
                        // message falls back to the parse error text.
                        response = new JSONObject(message);
                        message = "Status: " + status + " " + response.getString("error");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        message = "Status: " + status + " " + ex.getLocalizedMessage();
                    }
                } else {
                    Log.w(getClass().toString(), "url: " + u + " status: " + status);
                }
            }
        } catch (Exception ex) {
            Log.w(getClass().toString(), "url: " + u + " ex: " + ex.getMessage());
            ex.printStackTrace();
            // Any exception in building, signing, sending or reading the request is reported with
            // this status, and response stays null.
            status = STATUS_NO_INTERNET;
            message = "Status: " + status + " - " + ex.getLocalizedMessage();
        }
        System.gc();
        final int finalStatus = status;
        final String finalMessage = message;
        final JSONObject finalResponse = response;
        // Delivers the result on the calling thread's looper. Exceptions thrown by the callback
        // are only printed.
        handler.post(() -> {
            try {
                connectInterface.onFinish(finalStatus, finalMessage, finalResponse);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }


    /**
     * The internal result path from doConnect to each public method's lambda. The response is null
     * on exceptions and when a body failed to parse.
     */
    private interface ConnectInterface {
        void onFinish(int status, String message, JSONObject response);
    }

    /**
     * Used by calls that report only success or failure; the message is the server's "error" text
     * or a built "Status:" string.
     */
    public interface ResponseNoDataInterface {
        void onResponse(int status, String message);
    }

    public interface ResponseGetNewsInterface {
        void onResponse(int status, String message, ArrayList<News> news);
    }

    public interface ResponseGetNewsByCategoryInterface {
        void onResponse(int status, String message, ArrayList<News> avisos, ArrayList<News> noticias, ArrayList<News> boletines);
    }

    public interface ResponseGetCentersInterface {
        void onResponse(int status, String message, ArrayList<Center> centers);
    }

    public interface ResponseGetTicketTypesInterface {
        void onResponse(int status, String message, ArrayList<TicketType> types);
    }

    public interface ResponseGetTicketsInterface {
        void onResponse(int status, String message, ArrayList<Ticket> tickets);
    }

    public interface ResponseGetNearTicketsInterface {
        void onResponse(int status, String message, ArrayList<NearTicket> tickets);
    }

    public interface ResponseGetContractsInterface {
        void onResponse(int status, String message, ArrayList<Contract> contracts);
    }

    /**
     * total_deuda is 0 both when the balance really is zero and when the call failed, so the
     * status must be checked.
     */
    public interface ResponseGetContractBalanceInterface {
        void onResponse(int status, String message, double total_deuda);
    }

    public interface ResponseGetProceduresInterface {
        void onResponse(int status, String message, ArrayList<ProcedureType> procedureTypes);
    }

    public interface ResponseGetCalculatorCatalogsInterface {
        void onResponse(int status, String message, ArrayList<Administration> administrations, ArrayList<TariffType> tariffTypes);
    }

    public interface ResponseGetEstimatedCostInterface {
        void onResponse(int status, String message, EstimatedCost estimatedCost);
    }

    public interface ResponseGetPlaceInterface {
        void onResponse(int status, String message, Place place);
    }

    /**
     * urlPayment is null unless the server returned "informacion.link" with status 200.
     */
    public interface ResponsePayContractInterface {
        void onResponse(int status, String message, String urlPayment);
    }

    public interface ResponseGetReceiptsInterface {
        void onResponse(int status, String message, ArrayList<Receipt> receipts);
    }

    /**
     * Called on the main looper with days set only after a 200 reply that contains a parsable
     * "Days" array.
     */
    public interface ResponseGetWeatherDaysInterface {
        void onResponse(int status, String message, ArrayList<WeatherDay> days);
    }
}
