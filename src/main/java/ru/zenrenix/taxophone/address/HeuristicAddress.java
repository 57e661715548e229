/*
 * Mutable city, street, house and part record whose equality ignores letter case in all four
 * fields, with toString printing each field.
 */
package ru.zenrenix.taxophone.address;

public class HeuristicAddress {

    /**
     * Fields start as empty strings, so equals needs no null checks as long as no setter is given
     * null.
     */
    private String city = "";
    private String street = "";
    private String house = "";
    private String part = "";

    public String getCity() {
        return city;
    }

    public String getHouse() {
        return house;
    }

    public String getPart() {
        return part;
    }

    public String getStreet() {
        return street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;

        // Subclasses pass this check too, e.g. cities "Kazan" and "KAZAN" with the other fields
        // matching compare equal.
        if (obj instanceof HeuristicAddress) {
            HeuristicAddress other = ((HeuristicAddress) obj);

            return city.equalsIgnoreCase(other.city) &&
                    street.equalsIgnoreCase(other.street) &&
                    house.equalsIgnoreCase(other.house) &&
                    part.equalsIgnoreCase(other.part);
        }

        return false;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        return "HeuristicAddress{" +
                "city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", part='" + part + '\'' +
                '}';
    }
}
