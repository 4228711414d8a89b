package unnamed

data class AddCartRequest(val name: String)
