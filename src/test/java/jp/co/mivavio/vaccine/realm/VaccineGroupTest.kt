package jp.co.mivavio.vaccine.realm

import jp.co.mivavio.vaccine.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

class VaccineGroupTest : AppTestBase() {

    @Test
    fun idsRoundTripAndInfluenzaSeasonsStartInAugust() {
        for (type in VaccineType.values()) {
            val group = VaccineGroup(type, if (type == VaccineType.INFLUENZA) 2024 else 0)
            assertEquals(group, VaccineGroup(group.id()))
            assertEquals(group.hashCode(), VaccineGroup(group.id()).hashCode())
        }
        assertEquals("15,2024", VaccineGroup(VaccineType.INFLUENZA, 2024).id())
        assertEquals("インフルエンザ(2024年)", VaccineGroup("15,2024").vaccineName())
        assertEquals(VaccineGroup(VaccineType.UNKNOWN, 0), VaccineGroup("99,0"))

        assertEquals(2024, VaccineGroup.influenzaYear(2025, 7))
        assertEquals(2025, VaccineGroup.influenzaYear(2025, 8))
        assertEquals(2024, VaccineGroup.influenzaYear(2024, 12))
    }
}
