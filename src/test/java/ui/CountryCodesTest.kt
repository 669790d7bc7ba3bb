package ui

import models.CountryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CountryCodesTest {
    @Test
    fun countriesAreSortedAndSearchedByNameOrCode() {
        val all = CountryCodes.getCountries()
        assertEquals(all.sorted(), all)
        assertTrue(CountryItem("+93", "Afghanistan") in all)
        assertEquals(listOf("Guernsey", "Isle of Man", "Jersey", "United Kingdom"), CountryCodes.searchCountries("+44").map { it.name })
        assertTrue(CountryCodes.searchCountries("JAPAN").single().dialCode == "+81")
        assertEquals(all, CountryCodes.searchCountries(""))
    }

    @Test
    fun dialCodesFallBackToPlusOne() {
        assertEquals("+44", CountryCodes.getDialCode("gb"))
        assertEquals("+1", CountryCodes.getDialCode("xx"))
        assertEquals("+1", CountryCodes.getDialCode(null))
    }
}
