package dk.daldelia.android.messagethread;

import org.junit.Test;

import host.BankAppTest;

public class MessageThreadTest extends BankAppTest {

    @Test
    public void scratch() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Contact");
        phone.tap("Your new Visa card");
        phone.tap("card-terms.txt");
        System.out.println(phone.screen());
    }
}
