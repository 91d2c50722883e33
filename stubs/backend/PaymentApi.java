/*
 * Part of the replacement backend (see Backend): the endpoints of the payments: invoices, wallet and card payments, gift vouchers.
 */
package backend;

class PaymentApi {

    final Backend backend;

    PaymentApi(Backend backend) {
        this.backend = backend;
    }
}
