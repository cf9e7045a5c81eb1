package com.selbetra.webframework.util;

import java.security.SecureRandom;

/**
 *
 * This class generates random passwords.
 * 
 */
public class PasswordGenerator {
    
    /** Creates a new instance of PasswordGenerator */
    public PasswordGenerator() {
    }
    
    /**
     * Generate a pseudo-random password with a maximum length
     *
     * @param maxLength the maximum length of the resulting password
     * @return the generated random password
     */
    public String generatePassword(int maxLength) {
        
        // A new SecureRandom is made on each call, and each of the maxLength digits is drawn from
        // it on its own.
        SecureRandom random = new SecureRandom();
        
        StringBuffer newPassword = new StringBuffer();
        while ( newPassword.length() < maxLength )
            newPassword.append(random.nextInt(10));
        
        return newPassword.toString();
    }
    
}
