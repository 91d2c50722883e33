/*
 * Part of the replacement backend (see Backend): the endpoints of the promotions, vouchers, referrals and the price list.
 */
package backend;

class PromoApi {

    final Backend backend;

    PromoApi(Backend backend) {
        this.backend = backend;
    }
}
