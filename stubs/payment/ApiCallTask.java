// Stand-in for the card payment gateway SDK's result holder (not served here): one shared instance
// keeps the last gateway response and tells the registered screen when
// mumbai.dev.sdkdubai.PaymentOptions has finished. No network.
package payment;

public class ApiCallTask {

    /** Implemented by the screen that started the payment; called once the response is set. */
    public interface ApiCallListener {
        void onPaymentReturned();
    }

    private static final ApiCallTask INSTANCE = new ApiCallTask();

    private ApiCallListener listener;
    private String response = "";

    public static ApiCallTask getInstance() {
        return INSTANCE;
    }

    public void setListener(ApiCallListener listener) {
        this.listener = listener;
    }

    public String getResponse() {
        return response;
    }

    /** Called by the PaymentOptions stand-in: keeps the response and notifies the listener. */
    public void deliver(String response) {
        this.response = response;
        if (listener != null) {
            listener.onPaymentReturned();
        }
    }
}
