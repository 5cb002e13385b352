/*
 * A plain stand-in for the game's server, which can't be had here: it serves on 127.0.0.1 the
 * random game lists and the daily games that ServerComm asks for. Its deals are shuffled two
 * decks, and its moves play a deal plainly (foundation moves and draws, no search): a valid list
 * for replay, not a solution. Start it with `java stubs/GameServer.java [port]`, or in-process
 * with GameServer.start(port), and point the app at it with -Dfortythieves.server=http://127.0.0.1:port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    static final String SUITS = "DCHS";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private final Random random = new Random();

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fortythieves/", this::handle);
        server.start();
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Requests answered so far. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        // /fortythieves/random/<uuid>&<level> or /fortythieves/dailygames/<uuid>
        String[] parts = exchange.getRequestURI().getPath().split("/");
        StringJoiner json = new StringJoiner(",", "[", "]");
        int status = 200;
        if (parts.length == 4 && parts[2].equals("random") && parts[3].contains("&")) {
            for (int i = 0; i < 10; i++) {
                String deal = deal(random);
                json.add("{\"deal\":\"" + deal + "\",\"moves\":\"" + moves(deal) + "\"}");
            }
        } else if (parts.length == 4 && parts[2].equals("dailygames")) {
            LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(1);
            LocalDate end = LocalDate.now().withDayOfMonth(1).plusMonths(1);
            for (LocalDate day = first; day.isBefore(end); day = day.plusDays(1)) {
                String deal = deal(new Random(day.toEpochDay()));
                json.add("{\"deal\":\"" + deal + "\",\"date\":\"" + day + "\",\"moves\":\"" + moves(deal) + "\"}");
            }
        } else {
            status = 404;
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Two decks shuffled, each card the base64 digit of suit * 13 + card. */
    static String deal(Random random) {
        List<Integer> cards = new ArrayList<>();
        for (int v = 0; v < 104; v++)
            cards.add(v % 52);
        Collections.shuffle(cards, random);
        StringBuilder deal = new StringBuilder();
        for (int v : cards)
            deal.append(B64.charAt(v));
        return deal.toString();
    }

    /**
     * Plays the deal plainly: a column's or the waste's top card goes to the first foundation
     * that takes it, else one card is drawn, until the stock is empty and nothing fits.
     */
    static String moves(String deal) {
        List<ArrayDeque<Integer>> columns = new ArrayList<>();
        for (int c = 0; c < 10; c++)
            columns.add(new ArrayDeque<>());
        // The first 40 cards go to the columns row by row, the last of each column on top.
        for (int i = 0; i < 40; i++)
            columns.get(i % 10).push(B64.indexOf(deal.charAt(i)));
        ArrayDeque<Integer> stock = new ArrayDeque<>(), waste = new ArrayDeque<>();
        for (int i = 40; i < 104; i++)
            stock.add(B64.indexOf(deal.charAt(i)));
        int[] foundationTop = {-1, -1, -1, -1, -1, -1, -1, -1};
        StringJoiner moves = new StringJoiner(";");
        while (true) {
            String move = null;
            for (int c = 0; c <= 10 && move == null; c++) {
                ArrayDeque<Integer> pile = c < 10 ? columns.get(c) : waste;
                if (pile.isEmpty())
                    continue;
                int card = pile.peek();
                for (int f = 0; f < 8; f++) {
                    if (card / 13 == f % 4 && card % 13 == foundationTop[f] + 1) {
                        foundationTop[f] = card % 13;
                        pile.pop();
                        move = (c < 10 ? "T[" + c + "]" : "W") + "->F[" + f + "]";
                        break;
                    }
                }
            }
            if (move == null && !stock.isEmpty()) {
                int card = stock.poll();
                waste.push(card);
                move = "S->W(" + RANKS[card % 13] + SUITS.charAt(card / 13) + ")";
            }
            if (move == null)
                return moves.toString();
            moves.add(move);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.port() + "/fortythieves/");
    }
}
