/*
 * Models one chat message and everything a payload can attach to it. The Message data class holds
 * the wire fields, and nested types describe the message kind, delivery status, attachments, bot
 * metadata, info events and local extras. Each constructor property carries a SerializedName annotation with
 * its key; isFirstMessage and isLastMessage have none and are set only through the constructor.
 * Incoming type and status strings are mapped to enums through MessageType.from and
 * Status.fromValue, which fall back to a default instead of failing. Instances are never changed
 * in place: the companion's factories and copy helpers build new ones, and derived properties read
 * meta to answer questions such as whether a bot is waiting for input.
 */
package chat

import android.text.TextUtils
import android.util.Patterns
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import livechat.util.ConnectivityChecker
import ui.ValidationRule
import java.util.regex.Pattern

data class Message @JvmOverloads constructor(
	@SerializedName("acknowledgement_key") val acknowledgementKey: String?,
	@SerializedName("conversation_id") val conversationId: String?,
	@SerializedName("chat_id") val chatId: String,
	@SerializedName("message_type") val messageType: Message.MessageType,
	@SerializedName("status") val status: Status = Status.Sending,
	@SerializedName("message_id") val id: String,
	@SerializedName("message_uid") val uniqueID: String = "",
	@SerializedName("message") val message: String? = null,
	@SerializedName("comment") val comment: String? = null,
	@SerializedName("server_time") val serverTime: Long = -1,
	@SerializedName("client_time") val clientTime: Long = -1,
	@SerializedName("sender") val sender: String? = null,
	@SerializedName("sender_name") val senderName: String? = null,
	@SerializedName("display_name") val displayName: String? = null,
	@SerializedName("sequence_id") val sequenceId: Long? = null,
	@SerializedName("r_chat_id") val rChatId: String? = null,
	@SerializedName("attachment") val attachment: Attachment? = null,
	@SerializedName("meta") val meta: Meta? = null,
	@SerializedName("responded_message") val respondedMessage: RespondedMessage? = null,
	@SerializedName("is_bot") val isBot: Boolean = false,
	@SerializedName("read_status") val isRead: Boolean? = null,
	@SerializedName("is_typing") val isTyping: Boolean? = null,
	@SerializedName("mode") val mode: Message.MessageMode? = null,
	@SerializedName("info_message") val infoMessage: Message.InfoMessage? = null,
	@SerializedName("extras") val extras: Message.Extras? = null,
	@SerializedName("previous_message_time") val previousMessageTime: Long = -2,
	val isFirstMessage: Boolean = false,
	val isLastMessage: Boolean = false,
	@SerializedName("info") val info: Message.Info? = null
)
{


	/**
	 * Each constant's stringValue equals its SerializedName key, and from() searches by stringValue, so a new
	 * kind needs both written identically.
	 */
	enum class MessageType(val stringValue: String)
	{
		@SerializedName("question") Question("question"),
		@SerializedName("text") Text("text"),
		@SerializedName("image") Image("image"),
		@SerializedName("audio") Audio("audio"),
		@SerializedName("video") Video("video"),
		@SerializedName("file") File("file"),
		@SerializedName("info") InfoMessage("info"),
		@SerializedName("feedback") Feedback("feedback"),
		@SerializedName("applogs") RequestLog("applogs"),
		@SerializedName("inline_form") InlineForm("inline_form"),
		@SerializedName("article") Article("article"),
		@SerializedName("select") WidgetSingleSelection("select"),
		@SerializedName("happiness-rating") WidgetHappinessRating("happiness-rating"),
		@SerializedName("like") WidgetLikeRating("like"),
		@SerializedName("multiple-select") WidgetMultiSelect("multiple-select"),
		@SerializedName("calendar") WidgetCalendar("calendar"),
		@SerializedName("star-rating") WidgetStarRating("star-rating"),
		@SerializedName("range-calendar") WidgetRangeCalendar("range-calendar"),
		@SerializedName("timeslots") WidgetTimeslots("timeslots"),
		@SerializedName("date-timeslots") WidgetDateTimeslots("date-timeslots"),
		@SerializedName("widget_location") WidgetLocation("widget_location"),
		@SerializedName("slider") WidgetSlider("slider"),
		@SerializedName("range-slider") WidgetRangeSlider("range-slider"),
		@SerializedName("name") WidgetInputName("name"),
		@SerializedName("email") WidgetInputEmail("email"),
		@SerializedName("tel") WidgetInputTelephone("tel"),
		@SerializedName("url") WidgetInputUrl("url"),
		@SerializedName("drop-down") WidgetInputDropdown("drop-down"),
		@SerializedName("password") WidgetInputPassword("password"),
		@SerializedName("images") WidgetImage("images"),
		@SerializedName("links") WidgetLinks("links"),
		@SerializedName("articles") WidgetArticles("articles"),
		@SerializedName("single-product") WidgetSingleProduct("single-product"),
		@SerializedName("multiple-product") WidgetMultipleProduct("multiple-product"),
		@SerializedName("suggestions") WidgetSuggestions("suggestions"),
		@SerializedName("widget_video") WidgetVideo("widget_video"),
		@SerializedName("location") Location("location"),
		@SerializedName("skip") Skip("skip"),
		@SerializedName("reopen_question") ReopenQuestion("reopen_question"),
		@SerializedName("load_more") LoadMore("load_more");

		companion object
		{
			@JvmStatic
			fun from(value: String): MessageType
			{
				// visitor_name has no constant of its own; it is an alias mapped to
				// WidgetInputName before the general search.
				if (value == "visitor_name")
				{
					return WidgetInputName;
				}

				// Location, Skip and LoadMore are never parsed from a value and fall back to Text
				return values().firstOrNull {
					// Matching is exact and case-sensitive. For example, from("select") gives
					// WidgetSingleSelection, while from("Select"), from("location") or any unknown
					// string gives Text.
					it.stringValue == value && it != Location && it != Skip && it != LoadMore
				} ?: Text
			}

			// Location counts as a visitor type even though from() never returns it, so only
			// messages constructed directly with Location match it.
			private val visitorMessageTypes = listOf(Question, Text, Image, Audio, Video, File, Location)

			@JvmStatic
			fun isVisitorMessageType(type: MessageType): Boolean
			{
				return visitorMessageTypes.contains(type)
			}
		}
	}

	enum class MessageMode
	{
		@SerializedName("trigger") Trigger
	}

	/**
	 * The constructor default for a Message is Sending.
	 */
	enum class Status
	{
		@SerializedName("sending") Sending, @SerializedName("uploading") Uploading, @SerializedName("sent") Sent, @SerializedName("failure") Failure;

		companion object
		{
			// Maps strings case-sensitively. Anything other than the first three becomes Failure,
			// including "failure", an empty string and "Sent".
			fun fromValue(value: String): Message.Status
			{
				return when (value)
				{
					"sending" -> Sending
					"uploading" -> Uploading
					"sent" -> Sent
					else -> Failure
				}
			}
		}
	}

	enum class Position
	{
		Top, Bottom
	}

	/**
	 * value is typed Any?, so callers must check its runtime type before using it.
	 */
	data class RespondedMessage @JvmOverloads constructor(
			@SerializedName("type") val type: MessageType? = null,
			@SerializedName("value") val value: Any? = null,
			@SerializedName("id") val id: String? = null
	)
	{

		data class Value(
				@SerializedName("value") val value: String? = null,
				@SerializedName("label") val label: String? = null
		)
		{

			override fun equals(other: Any?): Boolean
			{
				return other is Value && this.value == other.value && this.label == other.label
			}

			/**
			 * Combines the hashes of value and label with a multiplier of 31, counting a null
			 * field as 0. For example, value "x" and label null give 31 * "x".hashCode().
			 */
			override fun hashCode(): Int
			{
				var result = value?.hashCode() ?: 0
				result = 31 * result + (label?.hashCode() ?: 0)
				return result
			}

			companion object
			{

				@JvmStatic
				fun collectValueStrings(list: List<Value>): List<String>
				{
					// Returns the labels in list order and drops items whose label is null. An
					// empty list gives an empty list.
					return list.filter { it.label != null }.map { it.label ?: "" }
				}
			}
		}
	}

	/**
	 * Returns the cached string if there is one. Otherwise it formats clientTime on every read and
	 * gives an empty string if formatting returns null.
	 */
	val formattedTime: String
		get() = cachedFormattedTime
				?: ConnectivityChecker.formatTime(this.clientTime)
						?: ""

	/**
	 * The getter above never fills this cache, so callers that want reuse must assign it. Because
	 * it is declared in the body, it starts as null in every copy.
	 */
	var cachedFormattedTime: String? = null

	val isSuggestionForm: Boolean
		get() =
			this.meta?.let {
				// True only when isFormMessage is exactly true and suggestions is non-null. An
				// empty suggestions list still counts, and a null meta gives false.
				it.isFormMessage == true && it.suggestions != null
			} ?: false

	/**
	 * The private fields still take part in equality and copy(), but only code inside Attachment
	 * can read them; size defaults to 0 when omitted.
	 */
	data class Attachment(
			@SerializedName("mode") private val mode: String? = null,
			@SerializedName("fileId") private val fileId: String? = null,
			@SerializedName("id") private val id: String? = null,
			@SerializedName("attachment_id") private val attachmentId: String? = null,
			@SerializedName("content") private val content: String? = null,
			@SerializedName("blur_image") val blurImage: String? = null,
			@SerializedName("size") val size: Long = 0,
			@SerializedName("name") val fileName: String? = null,
			@SerializedName("url") val url: String? = null,
			@SerializedName("dimensions") val dimensions: Dimension? = null,
			@SerializedName("operation_user") val operationUser: User? = null,
			@SerializedName("user_list") val userList: JsonObject? = null,
			@SerializedName("transferdetails") val transferDetails: JsonObject? = null,
			@SerializedName("hideemailview") val hideEmailView: String? = null,
			@SerializedName("ratingmessage") val ratingMessage: String? = null,
			@SerializedName("rating") val rating: Int? = null,
			@SerializedName("msg_time") val messageTime: Long? = null,
			@SerializedName("time") val time: Long? = null,
			@SerializedName("userid") val userId: String? = null,
			@SerializedName("type") val type: String? = null,
			@SerializedName("rejected_users") private val rejectedUsers: String? = null
	)
	{

		data class Dimension(
				@SerializedName("height") val height: Double?,
				@SerializedName("width") val width: Double?
		)
	}

	/**
	 * Every field is nullable and none has a default, so Kotlin callers constructing a Meta must
	 * pass all of them.
	 */
	data class Meta(
			@SerializedName("display_card") val displayCard: DisplayCard?,
			@SerializedName("input_card") val inputCard: InputCard?,
			@SerializedName("hand_off") val canHandOff: Boolean?,
			@SerializedName("handoff_config") val handOffConfiguration: HandOffConfiguration?,
			@SerializedName("typing_delay") val typingDelay: Long?,
			@SerializedName("version") val version: Int?,
			@SerializedName("suggestions") val suggestions: List<Any>?,
			@SerializedName("operation_user") val operationUser: JsonElement?,
			@SerializedName("card_data") val cardData: CardData?,
			@SerializedName("skippable") val isSkippable: Boolean?,
			@SerializedName("action") val action: String?,
			@SerializedName("form_msg") val isFormMessage: Boolean?,
			@SerializedName("campaign_suggestions") val campaignSuggestions: List<String>?,
			@SerializedName("hide_input") val hideInput: Boolean?,
			@SerializedName("resource_type") val resourceType: String?,
			@SerializedName("creator") val creator: User?,
			@SerializedName("last_modifier") val lastModifier: User?,
			@SerializedName("title") val resourceTitle: String?,
			@SerializedName("behaviour") val behaviour: String?,
			@SerializedName("last_modified_time") val lastModifiedTime: Long?,
			@SerializedName("created_time") val createdTime: Long?,
			@SerializedName("user_list") val userList: JsonElement?,
			@SerializedName("mode") val mode: String?,
			@SerializedName("allow_typing") val allowTyping: Boolean?,
			@SerializedName("id") val resourceId: String?,
			@SerializedName("field_name") val fieldName: String?,
			@SerializedName("meta_type") val metaType: ContentModerationType?
	)
	{
			companion object
			{
				@JvmStatic
				fun copyWithCanHandOff(meta: Meta, canHandOff: Boolean) =
						meta.copy(
								canHandOff = canHandOff
						)
			}

			data class CardData(
					@SerializedName("type") val type: String?,
					@SerializedName("value") val value: Value?
			)
			{

				data class Value(
						@SerializedName("image") val image: String?,
						@SerializedName("lat") val latitude: String?,
						@SerializedName("lng") val longitude: String?,
						@SerializedName("state") val state: String?,
						@SerializedName("street") val street: String?
				)
			}

			/**
			 * values is the only non-nullable list, and both selection limits default to 0; the
			 * other fields are nullable.
			 */
			data class InputCard(
					@SerializedName("placeholder") val placeholder: String?,
					@SerializedName("type") val type: MessageType?,
					@SerializedName("error") val error: List<String>?,
					@SerializedName("options") val options: JsonElement?,
					@SerializedName("level") val level: Int?,
					@SerializedName("max_selection") val maximumSelection: Int = 0,
					@SerializedName("min_selection") val minimumSelection: Int = 0,
					@SerializedName("time") val isTime: Boolean?,
					@SerializedName("tz") val isTimeZone: Boolean?,
					@SerializedName("to") val to: String?,
					@SerializedName("from") val from: String?,
					@SerializedName("format") val format: String?,
					@SerializedName("timeformat") val timeFormat: String?,
					@SerializedName("slots") val timeSlots: JsonElement?,
					@SerializedName("values") val values: List<Any>,
					@SerializedName("radius") val radius: String?,
					@SerializedName("label") val label: String?,
					@SerializedName("lat") val latitude: String?,
					@SerializedName("lng") val longitude: String?,
					@SerializedName("value") val value: String?,
					@SerializedName("country_code") val countryCode: String?,
					@SerializedName("multiple") val isMultiple: Boolean?,
					@SerializedName("select_label") val selectLabel: String?
			)

			enum class ContentModerationType
			{
				@SerializedName("content_moderation_warning") ContentModerationWaring,
				@SerializedName("content_moderation_close") ContentModerationClose,
				@SerializedName("content_moderation_block") ContentModerationBlock
			}

			data class DisplayCard(
					@SerializedName("image") val image: String?,
					@SerializedName("image_position") val imagePosition: ImagePosition?,
					@SerializedName("type") val type: MessageType?,
					@SerializedName("elements") val elements: List<Element>?,
					@SerializedName("links") val links: List<Link>?,
					@SerializedName("actions") val actions: List<Action>?,
					@SerializedName("url") val url: String?,
					@SerializedName("description") val description: String?,
					@SerializedName("articles") val articles: List<Any>?,
					@SerializedName("validate") val validation: InputValidation?,
					@SerializedName("hide_label") val isHideLabel: Boolean?,
					@SerializedName("title") val title: String?,
					@SerializedName("subtitle") val subTitle: String?,
					@SerializedName("phrases") val phrases: List<Phrase>?,
					@SerializedName("link_info") val linkInfo: LinkInfo?
			)
			{


				/**
				 * Checks typed input against format in three stages. A few named formats are
				 * checked directly, then format is tried as a digits-and-length rule and then as a
				 * plain length rule; any other format accepts everything.
				 */
				data class InputValidation(
						@SerializedName("format") private val format: String,
						@SerializedName("error") val error: String
				)
				{
					fun isValid(message: String): Boolean
					{
						// Before the named checks, every leading and trailing character at or
						// below the space character is trimmed, including tabs and newlines.
						val value = message.trim { it <= ' ' }

						// Each named branch returns at once, and any other format falls through to
						// the range rules. isDigitsOnly is true for an empty string, so a blank
						// answer passes "number".
						when (this.format)
						{
							"name" -> return true // names are not validated
							"email" -> return Patterns.EMAIL_ADDRESS.matcher(value).matches()
							"website" -> return Patterns.WEB_URL.matcher(value).matches()
							"phoneno" -> return Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(
									value).matches()
							"number" -> return TextUtils.isDigitsOnly(value)
						}

						// format is matched against this rule's pattern, and group(1) holds the
						// range text it captures.
						val lengthRule = ValidationRule(ValidationRule.NUMBER_RANGE_FORMAT)
						if (lengthRule.matches(format))
						{
							val content = lengthRule.group(1)
							// The range text is either "min-max" or a single upper bound: "3-5"
							// gives 3 to 5, while "10" gives 0 to 10.
							val range =
									if (content.contains("-"))
									{
										// Splitting on the hyphen and dropping trailing empty
										// pieces turns " 3 - 5" into " 3 " and " 5 ", which are
										// then trimmed and parsed.
										val components = content.split("-".toRegex()).dropLastWhile {
											it
													.isEmpty()
										}.toTypedArray()
										ConnectivityChecker
												.parseInt(components[0].trim {
													it <= ' '
												}) to ConnectivityChecker
												.parseInt(
														components[1].trim {
															it <= ' '
														})
									} else 0 to ConnectivityChecker.parseInt(content)

							// Both bounds are inclusive, and the message must also be all digits.
							// With range 3 to 5, "1234" passes, "12" fails on length and "12a4"
							// fails on digits.
							return TextUtils.isDigitsOnly(message) && message.length >= range.first && message.length <= range.second
						}

						// Reached only when the digits rule did not match. It parses the range the
						// same way but checks length alone.
						val rangeRule = ValidationRule(ValidationRule.LENGTH_RANGE_FORMAT)
						if (rangeRule.matches(format))
						{
							val content = rangeRule.group(1)
							val range =
									if (content.contains("-"))
									{
										val components = content.split("-".toRegex()).dropLastWhile {
											it
													.isEmpty()
										}.toTypedArray()
										ConnectivityChecker
												.parseInt(components[0].trim {
													it <= ' '
												}) to ConnectivityChecker
												.parseInt(
														components[1].trim {
															it <= ' '
														})
									} else 0 to ConnectivityChecker.parseInt(content)

							// The length check is inclusive and allows any characters. With "2-4",
							// "abc" passes and "abcde" fails.
							return range.first <= message.length && message.length <= range.second
						}
						// Any format that is not named above and matches neither rule accepts all
						// input.
						return true
					}
				}

				enum class ImagePosition
				{
					@SerializedName("fit") Fit, @SerializedName("fill") Fill
				}

				data class Link(
						@SerializedName("text") val text: String?,
						@SerializedName("url") val url: String?,
						@SerializedName("icon") val icon: String?
				)

				data class Element(
						@SerializedName("id") val id: String?,
						@SerializedName("image") val image: String?,
						@SerializedName("title") val title: String?,
						@SerializedName("subtitle") val subTitle: String?,
						@SerializedName("actions") val actions: List<Action>?
				)

				data class Action(
						@SerializedName("label") val label: String?,
						@SerializedName("name") val name: String?,
						@SerializedName("type") val type: String?,
						@SerializedName("link") val link: String?,
						@SerializedName("clientaction_name") val clientActionName: String?
				)

				data class Phrase(
						@SerializedName("text") val text: String?
				)

				data class LinkInfo(
						@SerializedName("thumbnail_url") val thumbnailUrl: String?,
						@SerializedName("title") val title: String?,
						@SerializedName("favicon_link") val favIconLink: String?,
						@SerializedName("provider_url") val providerUrl: String?,
						@SerializedName("provider_name") val providerName: String?,
						@SerializedName("url") val url: String?
				)
			}


			data class HandOffConfiguration(
					@SerializedName("text") val text: String,
					@SerializedName("ack") val acknowledgement: String
			)
	}

	/**
	 * Unlike the other nested types, most fields here are var, so an InfoMessage can be changed
	 * after creation; only mode is fixed.
	 */
	data class InfoMessage(
			@SerializedName("message") var message: String? = null,
			@SerializedName("mode") val mode: String? = null,
			@SerializedName("time") var time: String? = null,
			@SerializedName("user_list") var userList: User? = null,
			@SerializedName("operation_user") var operationUser: User? = null,
			@SerializedName("transfer_to") var transferTo: User? = null
	)
	{

		/**
		 * Every constant's value is upper case except BotTransferMissed, so comparisons against
		 * value must keep the case exactly.
		 */
		enum class InfoType(val value: String)
		{
			AddSupportRepresentative("ADDSUPPORTREP"), AcceptTransfer(
					"ACCEPT_TRANSFER"), AcceptForward(
					"ACCEPT_FORWARD"), ForwardSupport(
					"FORWARD_SUPPORT"), JoinSupport(
					"JOIN_SUPPORT"), ReOpen(
					"REOPEN"), EndChat(
					"END_CHAT"), MissedChat(
					"MISSED_CHAT"), ChatMissed(
					"CHAT_MISSED"), BotTransferMissed("bot_transfer_missed"), ChatMonitorJoin(
					"CHATMONITOR_JOIN"), Transfer("TRANSFER");
		}
	}

	/**
	 * Whether an inline form message can still be edited; syncInlineForm turns it off.
	 */
	data class Info(
			@SerializedName("is_editable") val isEditable: Boolean? = null
	)

	/**
	 * When omitted, localFileSize defaults to 0 and mediaDuration to -1.
	 */
	data class Extras(
			@SerializedName("local_file_path") val localFilePath: String? = null,
			@SerializedName("local_file_name") val localFileName: String? = null,
			@SerializedName("local_file_size") val localFileSize: Long = 0,
			@SerializedName("media_duration") val mediaDuration: Long = -1,
			@SerializedName("media_duration_text") val mediaDurationText: String? = null,
			@SerializedName("upload_file_type") val uploadFileType: UploadFileType? = null,
			@SerializedName("is_trigger_chat_invite") val isTriggerChatInvite: Boolean? = null
	)

	/**
	 * True only for a bot message whose meta has an input card with a non-null type. A non-bot
	 * message with the same meta gives false.
	 */
	val isAwaitingInput: Boolean
		get() = this.isBot && this.meta?.inputCard?.type != null

	/**
	 * id and imageFileKey each accept a second key name through alternate.
	 */
	data class User(
			@SerializedName("name") val name: String?,
			@SerializedName(value = "id", alternate = ["lsuid"]) val id: String?,
			@SerializedName(value = "image_file_key", alternate = ["image_fkey"]) val imageFileKey: String?
	)

	/**
	 * Static helpers for Java callers. Each copy helper returns a new Message with one field
	 * replaced; the argument is left unchanged, and the result starts with no cached formatted
	 * time.
	 */
	companion object
	{
		@JvmStatic
		fun copyWithAttachment(message: Message, attachment: Attachment) =
				message.copy(attachment = attachment)

		@JvmStatic
		fun copyWithInfoMessage(message: Message, infoMessage: Message.InfoMessage) =
				message.copy(infoMessage = infoMessage)

		@JvmStatic
		fun copyWithMeta(message: Message, meta: Meta) =
			message.copy(meta = meta)

		@JvmStatic
		fun copyWithStatus(message: Message, status: Message.Status) =
				message.copy(status = status)

		@JvmStatic
		fun copyWithIsBot(message: Message, isBot: Boolean) =
				message.copy(isBot = isBot)

		// Builds a Message by position. The numeric id becomes its string form (42 gives "42"),
		// comment is null, and senderName fills both senderName and displayName; every later field
		// keeps its default.
		@JvmStatic
		fun createMessage(
				acknowledgementKey: String?,
				conversationId: String?,
				chatId: String,
				messageType: Message.MessageType,
				status: Message.Status,
				id: Long,
				uniqueID: String,
				message: String?,
				serverTime: Long,
				clientTime: Long,
				sender: String?,
				senderName: String?
		) = Message(
						acknowledgementKey, conversationId, chatId, messageType, status, id.toString(), uniqueID,
						message, null, serverTime, clientTime,
						sender, senderName, senderName
				)

		// Same as createMessage but also sets meta by name, and here acknowledgementKey must be
		// non-null.
		@JvmStatic
		fun createMessageWithMeta(
				acknowledgementKey: String,
				conversationId: String?,
				chatId: String,
				messageType: Message.MessageType,
				status: Message.Status,
				id: Long,
				uniqueID: String,
				message: String?,
				serverTime: Long,
				clientTime: Long,
				sender: String?,
				senderName: String?,
				meta: Meta?
		) = Message(
						acknowledgementKey, conversationId, chatId, messageType, status, id.toString(), uniqueID,
						message, null, serverTime, clientTime,
						sender, senderName, senderName, meta = meta
				)

		// Same as createMessage but also sets respondedMessage by name, with acknowledgementKey
		// required to be non-null.
		@JvmStatic
		fun createMessageWithResponse(
				acknowledgementKey: String,
				conversationId: String?,
				chatId: String,
				messageType: Message.MessageType,
				status: Message.Status,
				id: Long,
				uniqueID: String,
				message: String?,
				serverTime: Long,
				clientTime: Long,
				sender: String?,
				senderName: String?,
				respondedMessage: RespondedMessage?
		) = Message(
						acknowledgementKey, conversationId, chatId, messageType, status, id.toString(), uniqueID,
						message, null, serverTime, clientTime,
						sender, senderName, senderName, respondedMessage = respondedMessage
				)
	}
}
