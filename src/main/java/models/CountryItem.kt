/*
 * One entry of the dial-code picker; entries sort by country name, then by dial code.
 */
package models

data class CountryItem(val dialCode: String, val name: String) : Comparable<CountryItem> {
    override fun compareTo(other: CountryItem): Int =
        compareValuesBy(this, other, CountryItem::name, CountryItem::dialCode)
}
