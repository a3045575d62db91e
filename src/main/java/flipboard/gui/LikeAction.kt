package flipboard.gui

import android.content.Context
import flipboard.model.ConfigService

/** What [service] calls liking ("like", "favorite"). */
fun likeActionString(context: Context, service: ConfigService) = context.getString(service.likeAction)
