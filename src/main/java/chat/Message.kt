/*
 * Models one chat message and everything a payload can attach to it. The Message data class holds
 * the wire fields, and nested types describe the message kind, delivery status, attachments, bot
 * metadata, info events and local extras. Each constructor property carries a c_2 annotation with
 * its key; isFirstMessage and isLastMessage have none and are set only through the constructor.
 * Incoming type and status strings are mapped to enums through MessageType.from and
 * Status.fromValue, which fall back to a default instead of failing. Instances are never changed
 * in place: the companion's factories and copy helpers build new ones, and derived properties read
 * meta to answer questions such as whether a bot is waiting for input.
 */
package chat

import android.text.TextUtils
import android.util.Patterns
import com.google.gson.JsonElement as j_2
import com.google.gson.JsonObject as m_2
import com.google.gson.annotations.SerializedName as c_2
import livechat.util.ConnectivityChecker
import ui.ValidationRule
import java.util.regex.Pattern

data class Message @JvmOverloads constructor(
	@c_2("acknowledgement_key") val acknowledgementKey: String?,
	@c_2("conversation_id") val conversationId: String?,
	@c_2("chat_id") val chatId: String,
	@c_2("message_type") val messageType: Message.MessageType,
	@c_2("status") val status: Status = Status.Sending,
	@c_2("message_id") val id: String,
	@c_2("message_uid") val uniqueID: String = "",
	@c_2("message") val message: String? = null,
	@c_2("comment") val comment: String? = null,
	@c_2("server_time") val serverTime: Long = -1,
	@c_2("client_time") val clientTime: Long = -1,
	@c_2("sender") val sender: String? = null,
	@c_2("sender_name") val senderName: String? = null,
	@c_2("display_name") val displayName: String? = null,
	@c_2("sequence_id") val sequenceId: Long? = null,
	@c_2("r_chat_id") val rChatId: String? = null,
	@c_2("attachment") val attachment: Attachment? = null,
	@c_2("meta") val meta: Meta? = null,
	@c_2("responded_message") val respondedMessage: RespondedMessage? = null,
	@c_2("is_bot") val isBot: Boolean = false,
	@c_2("read_status") val isRead: Boolean? = null,
	@c_2("is_typing") val isTyping: Boolean? = null,
	@c_2("mode") val mode: Message.MessageMode? = null,
	@c_2("info_message") val infoMessage: Message.InfoMessage? = null,
	@c_2("extras") val extras: Message.Extras? = null,
	@c_2("previous_message_time") val previousMessageTime: Long = -2,
	val isFirstMessage: Boolean = false,
	val isLastMessage: Boolean = false,
	@c_2("info") val info: Message.Info? = null
)
{


	/**
	 * Each constant's stringValue equals its c_2 key, and from() searches by stringValue, so a new
	 * kind needs both written identically.
	 */
	enum class MessageType(val stringValue: String)
	{
		@c_2("question") Question("question"),
		@c_2("text") Text("text"),
		@c_2("image") Image("image"),
		@c_2("audio") Audio("audio"),
		@c_2("video") Video("video"),
		@c_2("file") File("file"),
		@c_2("info") InfoMessage("info"),
		@c_2("feedback") Feedback("feedback"),
		@c_2("applogs") RequestLog("applogs"),
		@c_2("inline_form") InlineForm("inline_form"),
		@c_2("article") Article("article"),
		@c_2("select") WidgetSingleSelection("select"),
		@c_2("happiness-rating") WidgetHappinessRating("happiness-rating"),
		@c_2("like") WidgetLikeRating("like"),
		@c_2("multiple-select") WidgetMultiSelect("multiple-select"),
		@c_2("calendar") WidgetCalendar("calendar"),
		@c_2("star-rating") WidgetStarRating("star-rating"),
		@c_2("range-calendar") WidgetRangeCalendar("range-calendar"),
		@c_2("timeslots") WidgetTimeslots("timeslots"),
		@c_2("date-timeslots") WidgetDateTimeslots("date-timeslots"),
		@c_2("widget_location") WidgetLocation("widget_location"),
		@c_2("slider") WidgetSlider("slider"),
		@c_2("range-slider") WidgetRangeSlider("range-slider"),
		@c_2("name") WidgetInputName("name"),
		@c_2("email") WidgetInputEmail("email"),
		@c_2("tel") WidgetInputTelephone("tel"),
		@c_2("url") WidgetInputUrl("url"),
		@c_2("drop-down") WidgetInputDropdown("drop-down"),
		@c_2("password") WidgetInputPassword("password"),
		@c_2("images") WidgetImage("images"),
		@c_2("links") WidgetLinks("links"),
		@c_2("articles") WidgetArticles("articles"),
		@c_2("single-product") WidgetSingleProduct("single-product"),
		@c_2("multiple-product") WidgetMultipleProduct("multiple-product"),
		@c_2("suggestions") WidgetSuggestions("suggestions"),
		@c_2("widget_video") WidgetVideo("widget_video"),
		@c_2("location") Location("location"),
		@c_2("skip") Skip("skip"),
		@c_2("reopen_question") ReopenQuestion("reopen_question"),
		@c_2("load_more") LoadMore("load_more");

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
		@c_2("trigger") Trigger
	}

	/**
	 * The constructor default for a Message is Sending.
	 */
	enum class Status
	{
		@c_2("sending") Sending, @c_2("uploading") Uploading, @c_2("sent") Sent, @c_2("failure") Failure;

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
			@c_2("type") val type: MessageType? = null,
			@c_2("value") val value: Any? = null,
			@c_2("id") val id: String? = null
	)
	{

		data class Value(
				@c_2("value") val value: String? = null,
				@c_2("label") val label: String? = null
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
		set(value)
		{
			field = value
		}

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
			@c_2("mode") private val mode: String? = null,
			@c_2("fileId") private val fileId: String? = null,
			@c_2("id") private val id: String? = null,
			@c_2("attachment_id") private val attachmentId: String? = null,
			@c_2("content") private val content: String? = null,
			@c_2("blur_image") val blurImage: String? = null,
			@c_2("size") val size: Long = 0,
			@c_2("name") val fileName: String? = null,
			@c_2("url") val url: String? = null,
			@c_2("dimensions") val dimensions: Dimension? = null,
			@c_2("operation_user") val operationUser: User? = null,
			@c_2("user_list") val userList: m_2? = null,
			@c_2("transferdetails") val transferDetails: m_2? = null,
			@c_2("hideemailview") val hideEmailView: String? = null,
			@c_2("ratingmessage") val ratingMessage: String? = null,
			@c_2("rating") val rating: Int? = null,
			@c_2("msg_time") val messageTime: Long? = null,
			@c_2("time") val time: Long? = null,
			@c_2("userid") val userId: String? = null,
			@c_2("type") val type: String? = null,
			@c_2("rejected_users") private val rejectedUsers: String? = null
	)
	{

		data class Dimension(
				@c_2("height") val height: Double?,
				@c_2("width") val width: Double?
		)
	}

	/**
	 * Every field is nullable and none has a default, so Kotlin callers constructing a Meta must
	 * pass all of them.
	 */
	data class Meta(
			@c_2("display_card") val displayCard: DisplayCard?,
			@c_2("input_card") val inputCard: InputCard?,
			@c_2("hand_off") val canHandOff: Boolean?,
			@c_2("handoff_config") val handOffConfiguration: HandOffConfiguration?,
			@c_2("typing_delay") val typingDelay: Long?,
			@c_2("version") val version: Int?,
			@c_2("suggestions") val suggestions: List<Any>?,
			@c_2("operation_user") val operationUser: j_2?,
			@c_2("card_data") val cardData: CardData?,
			@c_2("skippable") val isSkippable: Boolean?,
			@c_2("action") val action: String?,
			@c_2("form_msg") val isFormMessage: Boolean?,
			@c_2("campaign_suggestions") val campaignSuggestions: List<String>?,
			@c_2("hide_input") val hideInput: Boolean?,
			@c_2("resource_type") val resourceType: String?,
			@c_2("creator") val creator: User?,
			@c_2("last_modifier") val lastModifier: User?,
			@c_2("title") val resourceTitle: String?,
			@c_2("behaviour") val behaviour: String?,
			@c_2("last_modified_time") val lastModifiedTime: Long?,
			@c_2("created_time") val createdTime: Long?,
			@c_2("user_list") val userList: j_2?,
			@c_2("mode") val mode: String?,
			@c_2("allow_typing") val allowTyping: Boolean?,
			@c_2("id") val resourceId: String?,
			@c_2("field_name") val fieldName: String?,
			@c_2("meta_type") val metaType: ContentModerationType?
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
					@c_2("type") val type: String?,
					@c_2("value") val value: Value?
			)
			{

				data class Value(
						@c_2("image") val image: String?,
						@c_2("lat") val latitude: String?,
						@c_2("lng") val longitude: String?,
						@c_2("state") val state: String?,
						@c_2("street") val street: String?
				)
			}

			/**
			 * values is the only non-nullable list, and both selection limits default to 0; the
			 * other fields are nullable.
			 */
			data class InputCard(
					@c_2("placeholder") val placeholder: String?,
					@c_2("type") val type: MessageType?,
					@c_2("error") val error: List<String>?,
					@c_2("options") val options: j_2?,
					@c_2("level") val level: Int?,
					@c_2("max_selection") val maximumSelection: Int = 0,
					@c_2("min_selection") val minimumSelection: Int = 0,
					@c_2("time") val isTime: Boolean?,
					@c_2("tz") val isTimeZone: Boolean?,
					@c_2("to") val to: String?,
					@c_2("from") val from: String?,
					@c_2("format") val format: String?,
					@c_2("timeformat") val timeFormat: String?,
					@c_2("slots") val timeSlots: j_2?,
					@c_2("values") val values: List<Any>,
					@c_2("radius") val radius: String?,
					@c_2("label") val label: String?,
					@c_2("lat") val latitude: String?,
					@c_2("lng") val longitude: String?,
					@c_2("value") val value: String?,
					@c_2("country_code") val countryCode: String?,
					@c_2("multiple") val isMultiple: Boolean?,
					@c_2("select_label") val selectLabel: String?
			)

			enum class ContentModerationType
			{
				@c_2("content_moderation_warning") ContentModerationWaring,
				@c_2("content_moderation_close") ContentModerationClose,
				@c_2("content_moderation_block") ContentModerationBlock
			}

			data class DisplayCard(
					@c_2("image") val image: String?,
					@c_2("image_position") val imagePosition: ImagePosition?,
					@c_2("type") val type: MessageType?,
					@c_2("elements") val elements: List<Element>?,
					@c_2("links") val links: List<Link>?,
					@c_2("actions") val actions: List<Action>?,
					@c_2("url") val url: String?,
					@c_2("description") val description: String?,
					@c_2("articles") val articles: List<Any>?,
					@c_2("validate") val validation: InputValidation?,
					@c_2("hide_label") val isHideLabel: Boolean?,
					@c_2("title") val title: String?,
					@c_2("subtitle") val subTitle: String?,
					@c_2("phrases") val phrases: List<Phrase>?,
					@c_2("link_info") val linkInfo: LinkInfo?
			)
			{


				/**
				 * Checks typed input against format in three stages. A few named formats are
				 * checked directly, then format is tried as a digits-and-length rule and then as a
				 * plain length rule; any other format accepts everything.
				 */
				data class InputValidation(
						@c_2("format") private val format: String,
						@c_2("error") val error: String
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
					@c_2("fit") Fit, @c_2("fill") Fill
				}

				data class Link(
						@c_2("text") val text: String?,
						@c_2("url") val url: String?,
						@c_2("icon") val icon: String?
				)

				data class Element(
						@c_2("id") val id: String?,
						@c_2("image") val image: String?,
						@c_2("title") val title: String?,
						@c_2("subtitle") val subTitle: String?,
						@c_2("actions") val actions: List<Action>?
				)

				data class Action(
						@c_2("label") val label: String?,
						@c_2("name") val name: String?,
						@c_2("type") val type: String?,
						@c_2("link") val link: String?,
						@c_2("clientaction_name") val clientActionName: String?
				)

				data class Phrase(
						@c_2("text") val text: String?
				)

				data class LinkInfo(
						@c_2("thumbnail_url") val thumbnailUrl: String?,
						@c_2("title") val title: String?,
						@c_2("favicon_link") val favIconLink: String?,
						@c_2("provider_url") val providerUrl: String?,
						@c_2("provider_name") val providerName: String?,
						@c_2("url") val url: String?
				)
			}


			data class HandOffConfiguration(
					@c_2("text") val text: String,
					@c_2("ack") val acknowledgement: String
			)
	}

	/**
	 * Unlike the other nested types, most fields here are var, so an InfoMessage can be changed
	 * after creation; only mode is fixed.
	 */
	data class InfoMessage(
			@c_2("message") var message: String? = null,
			@c_2("mode") val mode: String? = null,
			@c_2("time") var time: String? = null,
			@c_2("user_list") var userList: User? = null,
			@c_2("operation_user") var operationUser: User? = null,
			@c_2("transfer_to") var transferTo: User? = null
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
			@c_2("is_editable") val isEditable: Boolean? = null
	)

	/**
	 * When omitted, localFileSize defaults to 0 and mediaDuration to -1.
	 */
	data class Extras(
			@c_2("local_file_path") val localFilePath: String? = null,
			@c_2("local_file_name") val localFileName: String? = null,
			@c_2("local_file_size") val localFileSize: Long = 0,
			@c_2("media_duration") val mediaDuration: Long = -1,
			@c_2("media_duration_text") val mediaDurationText: String? = null,
			@c_2("upload_file_type") val uploadFileType: UploadFileType? = null,
			@c_2("is_trigger_chat_invite") val isTriggerChatInvite: Boolean? = null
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
			@c_2("name") val name: String?,
			@c_2(value = "id", alternate = ["lsuid"]) val id: String?,
			@c_2(value = "image_file_key", alternate = ["image_fkey"]) val imageFileKey: String?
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
