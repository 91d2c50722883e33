/*
 * Part of the replacement backend (see Backend): the endpoints of the orders: areas, pickup slots, orders, shops.
 */
package backend;

class OrderApi {

    final Backend backend;

    OrderApi(Backend backend) {
        this.backend = backend;
    }
}
