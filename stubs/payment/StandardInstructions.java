// Stand-in for the card payment gateway SDK's standard instructions object (not served here): the
// instruction text the app hands to mumbai.dev.sdkdubai.PaymentOptions.
package payment;

import java.io.Serializable;

public class StandardInstructions implements Serializable {

    private String instruction = "";

    public void setInstruction(String instruction) { this.instruction = instruction; }

    // Read by the PaymentOptions stand-in.
    public String getInstruction() { return instruction; }
}
