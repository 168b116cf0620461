// Stand-in for the platform's database route: which database a raw SQL statement runs on (one
// H2 database here, whatever the route).
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
