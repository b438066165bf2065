// Starts the stand-ins of the game's server (HTTPS, port 443) and of the place search (HTTP, port 80)
// on this machine, once per process. Run alone: java ... xyz.privoro.ember.stubs.StandIns [world.json]
package xyz.privoro.ember.stubs;

public class StandIns {
    static final String DIR = System.getProperty("ember.stubs", "stubs");
    private static GameServer game;
    private static PlaceSearchServer places;

    public static synchronized GameServer start(String worldFile) throws Exception {
        if (game == null) {
            GameServer server = new GameServer(worldFile);
            server.start(DIR + "/server.p12", "changeit".toCharArray());
            places = new PlaceSearchServer(DIR + "/places.json");
            places.start();
            game = server;
        }
        return game;
    }

    /** Takes both off the air (the server can't be reached); the next start brings them back, world reloaded. */
    public static synchronized void stop() {
        if (game != null) {
            game.stop();
            places.stop();
            game = null;
        }
    }

    public static GameServer start() throws Exception {
        return start(DIR + "/world.json");
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : DIR + "/world.json");
        System.out.println("Stand-ins running: game server on 443, place search on 80");
    }
}
