/*
 * Gives each gender its numeric code: male 1, female 2.
 */
package util.test.soap;

public class DognetConstants {
    public static enum Gender {

        MALE(1), FEMALE(2);

        public int code;

        private Gender(int code) {
            this.code = code;
        }
    }
}
