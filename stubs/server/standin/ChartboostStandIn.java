package standin;

/**
 * Stand-in for the Chartboost network's servers, which can't be reached here (to be written with that network's
 * issue).
 */
final class ChartboostStandIn {

    private ChartboostStandIn() {
    }

    static void register(StandInServer server) {
    }
}
