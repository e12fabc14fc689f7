/*
 * Decodes alarm event parameters by checking which JSON keys are present, since the JSON carries
 * no type discriminator.
 */
package alarm.analytics

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal object AlarmAnalyticsEventParamsSerializer :
    JsonContentPolymorphicSerializer<AlarmAnalyticsEventParams>(AlarmAnalyticsEventParams::class) {

    /**
     * wakeupTime is checked first, so an object with both keys decodes as started params. A
     * non-object element makes jsonObject throw, and an object with neither key throws too.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<AlarmAnalyticsEventParams> {
        return when {
            "wakeupTime" in element.jsonObject -> AlarmAnalyticsEventParams.AlarmStartedAnalyticsEventParams.serializer()
            "action" in element.jsonObject -> AlarmAnalyticsEventParams.AlarmStoppedAnalyticsEventParams.serializer()
            else -> throw Exception("Unknown AlarmAnalyticsEventParams entity: $element")
        }
    }
}
