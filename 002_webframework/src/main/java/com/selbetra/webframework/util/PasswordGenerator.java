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
        
        // A new SecureRandom is made on each call. The password comes from a single nextInt, so at
        // most 2^32 distinct values can result.
        SecureRandom random = new SecureRandom();
        int randomNumber = random.nextInt();
        if ( randomNumber < 0 )
            randomNumber *= -1;
        
        StringBuffer newPassword = new StringBuffer();
        newPassword.append("");
        newPassword.append(String.valueOf(randomNumber));
        
        String pwd = newPassword.toString();
        if ( pwd.length() > maxLength ) {
            return pwd.substring(0, maxLength - 1);
        }
        
        return pwd;
    }
    
}
