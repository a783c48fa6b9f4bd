package tw.valnolix.bus.model;

import java.util.LinkedList;

/**
 * 站牌群組：the stops of every route at one stop name.
 */
public class StopGroup extends LinkedList<Stop> {
}
