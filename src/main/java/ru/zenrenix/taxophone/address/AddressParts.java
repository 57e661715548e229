/*
 * Mutable holder for a city, street and house, each null until its setter runs; getters return
 * exactly the stored string with no checks.
 */
package ru.zenrenix.taxophone.address;

public class AddressParts {
    private String city;
    private String street;
    private String house;

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouse(String house) {
        this.house = house;
    }
}
