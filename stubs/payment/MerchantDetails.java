// Stand-in for the card payment gateway SDK's merchant details object (not served here): holds the
// merchant, order and amount data the app hands to mumbai.dev.sdkdubai.PaymentOptions.
package payment;

import java.io.Serializable;

public class MerchantDetails implements Serializable {

    private String serverMode = "";
    private String accessCode = "";
    private String merchantId = "";
    private String currency = "";
    private String amount = "";
    private String redirectUrl = "";
    private String cancelUrl = "";
    private String rsaKeyUrl = "";
    private String orderId = "";
    private String customerId = "";
    private String description = "";
    private final String[] merchantParams = {"", "", "", "", ""};
    private boolean standalone;
    private boolean uaePass;

    public void setServerMode(String serverMode) { this.serverMode = serverMode; }
    public void setAccessCode(String accessCode) { this.accessCode = accessCode; }
    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }
    public void setCancelUrl(String cancelUrl) { this.cancelUrl = cancelUrl; }
    public void setRsaKeyUrl(String rsaKeyUrl) { this.rsaKeyUrl = rsaKeyUrl; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public void setDescription(String description) { this.description = description; }
    public void setMerchantParam1(String value) { merchantParams[0] = value; }
    public void setMerchantParam2(String value) { merchantParams[1] = value; }
    public void setMerchantParam3(String value) { merchantParams[2] = value; }
    public void setMerchantParam4(String value) { merchantParams[3] = value; }
    public void setMerchantParam5(String value) { merchantParams[4] = value; }
    public void setStandalone(boolean standalone) { this.standalone = standalone; }
    public void setUaePass(boolean uaePass) { this.uaePass = uaePass; }

    // Read by the PaymentOptions stand-in.
    public String getServerMode() { return serverMode; }
    public String getAccessCode() { return accessCode; }
    public String getMerchantId() { return merchantId; }
    public String getCurrency() { return currency; }
    public String getAmount() { return amount; }
    public String getRedirectUrl() { return redirectUrl; }
    public String getCancelUrl() { return cancelUrl; }
    public String getRsaKeyUrl() { return rsaKeyUrl; }
    public String getOrderId() { return orderId; }
    public String getCustomerId() { return customerId; }
    public String getDescription() { return description; }
    /** index 1..5 */
    public String getMerchantParam(int index) { return merchantParams[index - 1]; }
}
