package unnamed

data class AddPickRequest(val url: String)
