/*
 * Static checks that strip every non-digit, then test the length and, for CPF and CNPJ, the two
 * trailing modulo 11 check digits.
 */
package com.telraren.eitvplay.userinterface.widgets;

/**
 * Checks Brazilian document and postal numbers; mask characters are ignored, only digits count.
 */
public class InputValidator {

    public static boolean isValidCpf(String cpf) {
        String d = digits(cpf);
        // Numbers of one repeated digit are refused outright; for example, 11111111111 yields
        // check digits 1 and 1 and would otherwise pass.
        if (d.length() != 11 || d.matches("(\\d)\\1{10}")) return false;
        // With maxWeight 11 the weights never wrap: the first digit uses weights 10 down to 2 over
        // nine digits, and the second uses 11 down to 2 over ten.
        return checkDigit(d, 9, 11) == d.charAt(9) - '0' && checkDigit(d, 10, 11) == d.charAt(10) - '0';
    }

    public static boolean isValidCnpj(String cnpj) {
        String d = digits(cnpj);
        if (d.length() != 14 || d.matches("(\\d)\\1{13}")) return false;
        // With maxWeight 9 the twelve weights wrap: 5,4,3,2,9,8,7,6,5,4,3,2 for the first digit
        // and 6,5,4,3,2,9,…,2 for the second.
        return checkDigit(d, 12, 9) == d.charAt(12) - '0' && checkDigit(d, 13, 9) == d.charAt(13) - '0';
    }

    public static boolean isValidCep(String cep) {
        return digits(cep).length() == 8;
    }

    private static String digits(String text) {
        // A null input becomes an empty string, so every check fails on length.
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /**
     * Modulo 11 check digit over the first count digits, weighted 2 to maxWeight from the right and
     * repeating.
     */
    private static int checkDigit(String d, int count, int maxWeight) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            // Weight starts at 2 on the right-most counted digit; for count 12 and maxWeight 9,
            // i=0 gives 2 + 11 % 8 = 5.
            int weight = 2 + (count - 1 - i) % (maxWeight - 1);
            sum += (d.charAt(i) - '0') * weight;
        }
        int rest = sum % 11;
        // A remainder of 0 or 1 gives digit 0; a sum of 54 gives remainder 10 and digit 1.
        return rest < 2 ? 0 : 11 - rest;
    }
}
