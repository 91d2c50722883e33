// Stand-in for the card payment gateway SDK's billing details object (not served here): the
// billing contact the app hands to mumbai.dev.sdkdubai.PaymentOptions.
package payment;

import java.io.Serializable;

public class BillingDetails implements Serializable {

    private String name = "";
    private String address = "";
    private String country = "";
    private String state = "";
    private String city = "";
    private String telephone = "";
    private String email = "";

    public void setName(String name) { this.name = name; }
    public void setAddress(String address) { this.address = address; }
    public void setCountry(String country) { this.country = country; }
    public void setState(String state) { this.state = state; }
    public void setCity(String city) { this.city = city; }
    public void setTelephone(String telephone) { this.telephone = telephone; }
    public void setEmail(String email) { this.email = email; }

    // Read by the PaymentOptions stand-in.
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getCountry() { return country; }
    public String getState() { return state; }
    public String getCity() { return city; }
    public String getTelephone() { return telephone; }
    public String getEmail() { return email; }
}
