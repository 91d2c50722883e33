/*
 * Part of the replacement backend (see Backend): the endpoints of the home screens: notifications, feedback, referral offer, player id, images.
 */
package backend;

class HomeApi {

    final Backend backend;

    HomeApi(Backend backend) {
        this.backend = backend;
    }
}
